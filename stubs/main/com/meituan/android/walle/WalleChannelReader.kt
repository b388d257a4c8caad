// Stand-in for Walle's channel reader (its library is not served): it reads the channel from the
// APK signing block of the app's own APK, where the channel is a JSON value under ID 0x71777777.
package com.meituan.android.walle

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object WalleChannelReader {
    private const val CHANNEL_BLOCK_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val EOCD_SIZE = 22
    private const val BLOCK_MAGIC = "APK Sig Block 42"

    /** The channel, or null when the APK has no channel block. */
    @JvmStatic
    fun getChannel(context: Context): String? {
        val apk = File(context.applicationInfo.sourceDir ?: return null)
        if (!apk.isFile) return null
        val value = try {
            RandomAccessFile(apk, "r").use { channelBlock(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        return JSONObject(value).optString("channel").ifEmpty { null }
    }

    private fun channelBlock(file: RandomAccessFile): String? {
        val tail = ByteArray(minOf(file.length(), EOCD_SIZE + 0xffffL).toInt())
        file.seek(file.length() - tail.size)
        file.readFully(tail)
        val buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        val eocd = (tail.size - EOCD_SIZE downTo 0).firstOrNull { buffer.getInt(it) == EOCD_SIGNATURE } ?: return null
        val centralDirectory = buffer.getInt(eocd + 16).toLong() and 0xffffffffL
        if (centralDirectory < 24) return null
        // The block ends with its size (8 bytes) and magic (16 bytes) right before the central directory.
        val footer = ByteArray(24)
        file.seek(centralDirectory - 24)
        file.readFully(footer)
        if (String(footer, 8, 16, Charsets.US_ASCII) != BLOCK_MAGIC) return null
        val blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        val pairs = ByteArray((blockSize - 24).toInt())
        file.seek(centralDirectory - blockSize)
        file.readFully(pairs)
        val pairBuffer = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN)
        while (pairBuffer.remaining() >= 12) {
            val length = pairBuffer.getLong().toInt()
            val id = pairBuffer.getInt()
            val value = ByteArray(length - 4)
            pairBuffer.get(value)
            if (id == CHANNEL_BLOCK_ID) return String(value, Charsets.UTF_8)
        }
        return null
    }
}

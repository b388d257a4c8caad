/*
 * Small helpers: random alphanumeric strings, hex encoding of bytes, recursive file size, app
 * version lookup across the API 33 PackageManager change, and an ARM ABI check.
 */
package com.lornelix.common.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.io.File

/**
 * 生成随机字符串
 */
fun randomString(length: Int): String {
    val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    // A length of 0 or less yields an empty range and therefore an empty string.
    return (1..length)
        .map { chars.random() }
        .joinToString("")
}

/**
 * 字节数组转16进制字符串
 */
internal fun ByteArray.hex(): String {
    val sb = StringBuilder(size * 2)
    for (byte in this) {
        // Masking gives the unsigned value and the padding keeps two digits per byte, e.g. -1
        // becomes ff and 10 becomes 0a.
        val i = byte.toInt() and 0xff
        if (i < 0x10) sb.append('0')
        sb.append(Integer.toHexString(i))
    }
    return sb.toString()
}

/**
 * 返回文件的大小
 * @return Long 大小（字节）
 */
internal fun File.size(): Long {
    if (isFile) return length()
    try {
        var size: Long = 0
        // listFiles returns null for a missing path or an unreadable directory, which leaves the
        // size at 0; subdirectories are summed recursively.
        val files = listFiles()
        files?.forEach {
            size += if (it.isDirectory) it.size() else it.length()
        }
        return size
    } catch (e: Exception) {
        e.printStackTrace()
        return 0L
    }
}

fun Context.getVersionName(pkgName: String = packageName): String {
    return try {
        // Any failure, such as an unknown package, and a null versionName both give an empty
        // string.
        info(packageManager, pkgName, 0).versionName ?: ""
    } catch (_: Throwable) {
        ""
    }
}

private fun info(packageManager: PackageManager, packageName: String, flags: Int): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong())
        )
    } else {
        packageManager.getPackageInfo(packageName, flags)
    }
}

fun isArmPlatform(): Boolean {
    for (abi in Build.SUPPORTED_ABIS) {
        if (abi.startsWith("arm") || abi.startsWith("armeabi") || abi.startsWith("aarch")) {
            return true
        }
    }
    return false
}

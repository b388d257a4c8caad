package com.net.x2

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val ui = DartUi()

    @Test
    fun prepareAsksForVpnPermission() {
        assertEquals("", ui.call("prepare").value)
        assertNotNull(shadowOf(ui.activity).nextStartedActivityForResult)
    }

    @Test
    fun config() {
        assertEquals("TRUE", ui.call("config").value)
    }

    @Test
    fun appEnableIsStored() {
        ui.call("set_app_enable", true)
        assertEquals(true, ui.call("get_app_enable").value)
        ui.call("set_app_enable", "no")
        assertEquals(false, ui.call("get_app_enable").value)
    }

    @Test
    fun channelComesFromTheApkSigningBlock() {
        assertEquals(null, ui.call("channel").value)
        val apk = File.createTempFile("app", ".apk")
        apk.writeBytes(apkWithChannel("""{"channel":"store_a"}"""))
        ui.activity.applicationInfo.sourceDir = apk.path
        assertEquals("store_a", ui.call("channel").value)
    }

    @Test
    fun uiIsInMainIsStoredAndEchoed() {
        assertEquals(false, ui.call("ui_is_in_main", false).value)
        assertFalse(Bridge.flutterIsInMain)
    }

    @Test
    fun routeModeSwitches() {
        assertEquals(false, ui.call("current_route_mode").value)
        ui.call("switch_mode_to_global", true)
        assertEquals(true, ui.call("current_route_mode").value)
    }

    // An APK's tail: a signing block holding the channel pair, then an empty central directory's end.
    private fun apkWithChannel(json: String): ByteArray {
        val value = json.toByteArray()
        val blockSize = 8L + 4 + value.size + 8 + 16
        val buffer = ByteBuffer.allocate((blockSize + 8 + 22).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(blockSize).putLong(4L + value.size).putInt(0x71777777).put(value)
        buffer.putLong(blockSize).put("APK Sig Block 42".toByteArray())
        buffer.putInt(0x06054b50).putShort(0).putShort(0).putShort(0).putShort(0).putInt(0)
        buffer.putInt((blockSize + 8).toInt()).putShort(0)
        return buffer.array()
    }
}

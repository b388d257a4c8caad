/*
 * Checks the method calls the Dart UI makes on MainActivity, sent through DartUi. Each test judges
 * them by the replies, the config Libv2ray was started with, the calls back to the UI and what
 * ShadowVpnBuilder recorded. Libv2ray and VRayManager are objects that outlive a single test,
 * which is why the constructor resets VRayManager's flag. apkWithChannel builds the minimal APK
 * tail that the channel test points the app at.
 */
package com.net.x2

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.example.x2_net.ShadowVpnBuilder
import com.example.x2_net.VRayManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import libv2ray.Libv2ray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val ui = DartUi()
    private val vless = "vless://u1@l.example:443?type=tcp#l"
    private val trojan = "trojan://pw@t.example:443#t"

    /**
     * JUnit creates a new instance for each test, so this reset runs before every one.
     */
    init {
        // VRayManager is one object for every test of the sandbox, as for the app's whole life.
        VRayManager.isRunning = false
    }

    // The core's config: its first address is the proxy outbound's.
    private fun proxyAddress() = Regex("\"address\":\"([^\"]+)").find(Libv2ray.config!!)!!.groupValues[1]

    @Test
    fun onImportsTheNodeAndStartsTheVpn() {
        // Two links arrive in one text, and the proxy address shows that the first one, vless, is
        // the one started.
        assertEquals("", ui.call("on", "$vless\n$trojan").value)
        assertEquals("on", ui.call("check").value)
        assertEquals("l.example", proxyAddress())
        assertEquals(listOf(MainActivity.STATE_METHOD to "on"), ui.uiCalls())
    }

    @Test
    fun textWithoutLinkLeavesTheVpnOff() {
        ui.call("on", "no link")
        assertEquals("off", ui.call("check").value)
    }

    @Test
    fun offStopsTheVpn() {
        ui.call("on", vless)
        ui.call("off")
        assertEquals("off", ui.call("check").value)
        assertFalse(Libv2ray.isRunning)
        assertEquals(MainActivity.STATE_METHOD to "off", ui.uiCalls().last())
    }

    @Test
    fun reloadStartsTheNewNode() {
        ui.call("on", vless)
        assertEquals("", ui.call("reload", trojan).value)
        assertEquals("t.example", proxyAddress())
        assertEquals("on", ui.call("check").value)
    }

    @Test
    fun routeSettingsApplyOnReloadSetting() {
        ui.call("on", vless)
        assertTrue("geoip:cn" in Libv2ray.config!!)
        assertEquals("", ui.call("route_direct", "d.example").value)
        ui.call("switch_mode_to_global", true)
        assertEquals("", ui.call("reload_setting").value)
        // After reload_setting, the running config carries the direct domain and, in global mode,
        // has no geoip:cn rule.
        assertTrue("d.example" in Libv2ray.config!!)
        assertFalse("geoip:cn" in Libv2ray.config!!)
    }

    @Test
    fun chosenNetworkAppsBypassTheVpn() {
        // The installed package requests INTERNET, and the list asserted below holds it alone.
        shadowOf(ui.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "a.pkg"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "a.pkg" }
        })
        val apps = ui.call("get_all_app_list").value as List<*>
        assertEquals(listOf("a.pkg"), apps.map { (it as Map<*, *>)["packageName"] })
        ui.call("set_app_list", listOf("a.pkg"))
        ui.call("set_app_enable", true)
        // The app list and its switch are set before on, and the builder then records a.pkg as
        // disallowed.
        ui.call("on", vless)
        assertEquals(listOf("a.pkg"), ShadowVpnBuilder.last!!.disallowed)
    }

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
        // A value that is not a Boolean reads back as false.
        ui.call("set_app_enable", "no")
        assertEquals(false, ui.call("get_app_enable").value)
    }

    @Test
    fun channelComesFromTheApkSigningBlock() {
        assertEquals(null, ui.call("channel").value)
        val apk = File.createTempFile("app", ".apk")
        apk.writeBytes(apkWithChannel("""{"channel":"store_a"}"""))
        // The channel is read from the file at sourceDir, so pointing it at the temp APK makes the
        // block visible.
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
        assertEquals("", ui.call("switch_mode_to_global", true).value)
        assertEquals(true, ui.call("current_route_mode").value)
    }

    // An APK's tail: a signing block holding the channel pair, then an empty central directory's end.
    private fun apkWithChannel(json: String): ByteArray {
        val value = json.toByteArray()
        // For {"channel":"store_a"} (21 bytes), the block is pair length 8 + ID 4 + value 21, then
        // size 8 + magic 16, which gives 57. The buffer adds the leading 8-byte size and the
        // 22-byte end record, for 87 bytes.
        val blockSize = 8L + 4 + value.size + 8 + 16
        val buffer = ByteBuffer.allocate((blockSize + 8 + 22).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        // First comes the leading size, then one pair whose length, 4 + 21 = 25, counts the ID and
        // the value but not itself.
        buffer.putLong(blockSize).putLong(4L + value.size).putInt(0x71777777).put(value)
        buffer.putLong(blockSize).put("APK Sig Block 42".toByteArray())
        // The end of the central directory: its signature, four zero counts, and a central
        // directory of size 0.
        buffer.putInt(0x06054b50).putShort(0).putShort(0).putShort(0).putShort(0).putInt(0)
        // Its offset, blockSize + 8 = 65, points just past the block, where the reader expects the
        // 24-byte footer to end.
        buffer.putInt((blockSize + 8).toInt()).putShort(0)
        return buffer.array()
    }
}

/*
 * Robolectric tests of the path from an imported link to the JSON config that V2RayVpnService
 * builds. Links are imported through AngConfigManager or VRayManager, and the service is started
 * from the intent that V2RayServiceManager fires. Helpers read the proxy outbound and routing
 * rules back from Libv2ray.config. MMKV values persist between steps, so each step imports again
 * before starting the service.
 */
package com.example.x2_net

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.example.x2_net.service.V2RayServiceManager
import com.example.x2_net.service.V2RayVpnService
import com.example.x2_net.util.AngConfigManager
import com.example.x2_net.util.MessageUtil
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val trojan = "trojan://pw@t.example:443?sni=s.example#t"

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    // 按 Android 的做法启动服务
    private fun startService(): V2RayVpnService {
        V2RayServiceManager.startV2Ray(app)
        val intent = shadowOf(app).nextStartedService
        // Runs onCreate and onStartCommand (flags 0, startId 1) synchronously on the built
        // service.
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun config() = JSONObject(Libv2ray.config!!)

    // 代理出站: 协议 地址 端口 id/密码 加密 传输 安全 安全设置
    private fun proxy(): String {
        // Index 0 is the proxy, because buildConfig lists the stored outbound before direct and
        // block.
        val p = config().getJSONArray("outbounds").getJSONObject(0)
        val s = p.getJSONObject("settings")
        val server = (s.optJSONArray("vnext") ?: s.getJSONArray("servers")).getJSONObject(0)
        // trojan and shadowsocks have no users array; their id or password sits in the server
        // entry itself.
        val user = server.optJSONArray("users")?.getJSONObject(0) ?: server
        val st = p.getJSONObject("streamSettings")
        val sec = st.optString("security")
        // Only one of id and password is set, so concatenating them gives that one. Empty fields
        // leave double spaces, and trimEnd strips the trailing blanks of an outbound that has no
        // transport or security settings.
        return listOf(p["protocol"], server["address"], server["port"], user.optString("id") + user.optString("password"),
            user.optString("method"), st["network"], st.opt("wsSettings") ?: st.opt("grpcSettings") ?: "", sec,
            st.opt(sec + "Settings") ?: "").joinToString(" ").trimEnd()
    }

    private fun rules() = config().getJSONObject("routing").getJSONArray("rules").toString()

    @Test
    fun eachLinkFormBecomesTheProxyOutbound() {
        val vmess = """{"add":"m.example","port":"443","id":"u1","aid":"0","net":"ws","path":"/p","host":"h.example","tls":"tls","sni":"s.example"}"""
        // Example: the vmess JSON gives an empty method (two spaces after u1), ws settings with
        // path and Host header, and tls with only serverName. Empty sni, fp, pbk and sid values
        // were filtered out.
        val cases = mapOf(
            "vmess://" + b64(vmess) to """vmess m.example 443 u1  ws {"path":"\/p","headers":{"Host":"h.example"}} tls {"serverName":"s.example"}""",
            "vless://u2@l.example:8443?encryption=none&security=reality&sni=s.example&pbk=k&sid=1&type=grpc&serviceName=g#l"
                to """vless l.example 8443 u2  grpc {"serviceName":"g"} reality {"serverName":"s.example","publicKey":"k","shortId":"1"}""",
            trojan to """trojan t.example 443 pw  tcp  tls {"serverName":"s.example"}""",
            "ss://" + b64("aes-256-gcm:pw2") + "@s.example:8388#s" to "shadowsocks s.example 8388 pw2 aes-256-gcm tcp",
            "ss://" + b64("chacha20-ietf-poly1305:pw3@o.example:8389") + "#o" to "shadowsocks o.example 8389 pw3 chacha20-ietf-poly1305 tcp"
        )
        for ((link, want) in cases) {
            // append is false, so each import replaces the previous node and its guid becomes
            // SELECTED_SERVER.
            assertEquals(1, AngConfigManager.importBatchConfig(link, "", false, false))
            startService()
            assertEquals(want, proxy())
        }
    }

    @Test
    fun textWithoutLinkSelectsNothingAndBase64IsRetried() {
        // Text with no scheme prefix returns -1 before anything is stored or selected.
        assertEquals(-1, AngConfigManager.importBatchConfig("no link here", "", false, false))
        assertNull(MMKV.mmkvWithID("MAIN").decodeString("SELECTED_SERVER"))
        // The Base64 text holds a trojan line followed by an ss line; the trojan one, imported
        // first, must end up as the proxy.
        VRayManager.configNode(b64("$trojan\nss://" + b64("aes-128-gcm:x") + "@s.example:1"))
        startService()
        assertTrue(proxy().startsWith("trojan t.example 443 pw"))
    }

    @Test
    fun routingModesAndDirectDomainsReachTheConfig() {
        VRayManager.setDirectDomain("a.example,b.example")
        VRayManager.switchRouteMode(VRayManager.ROUTE_MODE_AUTO)
        VRayManager.configNode(trojan)
        startService()
        // Expected order: direct domains first, then the private and cn geoip rule, then the
        // geosite cn rule.
        assertEquals(
            """[{"type":"field","domain":["a.example","b.example"],"outboundTag":"direct"},""" +
                """{"type":"field","ip":["geoip:private","geoip:cn"],"outboundTag":"direct"},""" +
                """{"type":"field","domain":["geosite:cn"],"outboundTag":"direct"}]""", rules()
        )
        // buildConfig adds "dns" only when the local DNS preference is true.
        assertTrue(config().has("dns"))
        VRayManager.switchRouteMode(VRayManager.ROUTE_MODE_GLOBAL)
        VRayManager.configNode(trojan)
        startService()
        // In global mode only the direct-domain rule remains.
        assertEquals("""[{"type":"field","domain":["a.example","b.example"],"outboundTag":"direct"}]""", rules())
    }

    @Test
    fun perAppSetBypassesOnlyWhenEnabled() {
        VRayManager.configNode(trojan)
        VRayManager.appBlackList = setOf("a.pkg", "b.pkg")
        startService()
        // Setting the list without enabling it must leave no package disallowed on the last VPN
        // builder.
        assertEquals(listOf<String>(), ShadowVpnBuilder.last!!.disallowed)
        // The session is expected to be the app's label, since no name was set.
        assertEquals("X2", ShadowVpnBuilder.last!!.session)
        VRayManager.appBlackEnable = true
        startService()
        assertEquals(setOf("a.pkg", "b.pkg"), ShadowVpnBuilder.last!!.disallowed.toSet())
    }

    @Test
    fun stopMessageAndMissingProfileStopTheService() {
        VRayManager.configNode(trojan)
        val service = startService()
        assertTrue(Libv2ray.isRunning)
        // 4 is MSG_STATE_STOP; idling the main looper delivers the broadcast to the service's
        // receiver.
        MessageUtil.sendMsg2Service(app, 4, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(Libv2ray.isRunning)
        // A selected guid with no stored outbound makes the next start command stop the service.
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", "gone")
        assertTrue(shadowOf(startService()).isStoppedBySelf)
    }
}

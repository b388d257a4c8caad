/*
 * Runs the VPN. Each start command reads the selected proxy outbound from multi-process MMKV
 * storage, which AngConfigManager writes. It then opens a TUN interface that routes all IPv4
 * traffic, and hands its file descriptor and a generated JSON config to Libv2ray. Routing mode,
 * direct domains, per-app bypass and local DNS are read fresh on every start, so a change takes
 * effect on the next start. A stop broadcast on MessageUtil's action, or onDestroy, stops the core
 * and closes the interface.
 */
package com.example.x2_net.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.example.x2_net.dto.ERoutingMode
import com.example.x2_net.util.MessageUtil
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.json.JSONObject

class V2RayVpnService : VpnService() {

    /**
     * Holds SELECTED_SERVER, the guid of the chosen node; SERVER_CONFIG maps that guid to its
     * outbound JSON.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Kept so that stopV2Ray can close the TUN descriptor; it is null whenever no interface is
     * open.
     */
    private var mInterface: ParcelFileDescriptor? = null

    // 接收 MessageUtil 发来的消息
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // getIntExtra defaults to 0, so a null intent or a missing code never matches the stop
            // code 4.
            if (intent?.getIntExtra(MessageUtil.KEY_WHAT, 0) == MessageUtil.MSG_STATE_STOP) {
                stopV2Ray()
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        // On API 33 and later the receiver is registered not exported, so only broadcasts from
        // inside this app can reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both lookups must succeed. If SELECTED_SERVER is absent, or names a guid such as "gone"
        // that has no stored outbound, the service stops without opening an interface.
        val outbound = mainStorage.decodeString("SELECTED_SERVER")?.let { serverStorage.decodeString(it) }
        if (outbound == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val builder = Builder().setSession(V2RayServiceManager.getAppName(this))
            .addAddress(TUN_ADDRESS, 30).addRoute("0.0.0.0", 0)
        DNS_SERVERS.forEach { builder.addDnsServer(it) }
        // 分应用: 所选应用绕过 VPN
        if (settingsStorage.decodeBool("pref_per_app_proxy")) {
            settingsStorage.decodeStringSet("pref_per_app_proxy_set")?.forEach {
                // addDisallowedApplication throws for a package that isn't installed, so each call
                // is wrapped and one stale entry in the set can't abort the whole setup.
                runCatching { builder.addDisallowedApplication(it) }
            }
        }
        // establish() returns null when VPN permission hasn't been granted; the null check below
        // covers that case.
        mInterface = builder.establish()
        val fd = mInterface?.fileDescriptor
        // Both failure paths, no descriptor or a false return from Libv2ray.start, go through
        // stopV2Ray so that a half-opened interface is closed.
        if (fd == null || !Libv2ray.start(buildConfig(outbound), fd)) {
            stopV2Ray()
            stopSelf()
        }
        return START_STICKY
    }

    /**
     * 核心配置: 本地 SOCKS 入站; 代理, 直连, 阻断出站; 路由规则; 本地 DNS 开启时的 DNS
     */
    private fun buildConfig(outbound: String): String {
        val rules = mutableListOf<Map<String, Any>>()
        // Splits on whitespace, commas and square brackets, so both a plain list and a bracketed
        // one work: "[x, y]" or "x,y" both give x and y.
        val direct = settingsStorage.decodeString("pref_v2ray_routing_direct").orEmpty()
            .split(Regex("[\\s,\\[\\]]+")).filter { it.isNotEmpty() }
        // Rules are matched in list order, so user direct domains are checked before the LAN and
        // mainland rules. Traffic that matches no rule goes to the first outbound, which is the
        // proxy.
        if (direct.isNotEmpty()) rules += directRule("domain", direct)
        // 绕过局域网和大陆; 全局代理时其余全走代理
        if (settingsStorage.decodeString("pref_routing_mode") == ERoutingMode.BYPASS_LAN_MAINLAND.value) {
            rules += directRule("ip", listOf("geoip:private", "geoip:cn"))
            rules += directRule("domain", listOf("geosite:cn"))
        }
        // The stored outbound is parsed back to a JSONObject so that it nests as an object rather
        // than as a quoted string. IPIfNonMatch resolves a domain to an IP when no domain rule
        // matches, which lets the geoip rules apply.
        val config = mutableMapOf(
            "inbounds" to listOf(mapOf("tag" to "socks", "listen" to "127.0.0.1", "port" to SOCKS_PORT,
                "protocol" to "socks", "settings" to mapOf("udp" to true))),
            "outbounds" to listOf(JSONObject(outbound), mapOf("tag" to "direct", "protocol" to "freedom"),
                mapOf("tag" to "block", "protocol" to "blackhole")),
            "routing" to mapOf("domainStrategy" to "IPIfNonMatch", "rules" to rules)
        )
        // The DNS block is added only when local DNS is enabled; otherwise the config has no "dns"
        // key.
        if (settingsStorage.decodeBool("pref_local_dns_enabled")) config["dns"] = mapOf("servers" to DNS_SERVERS)
        return JSONObject(config).toString()
    }

    /**
     * Builds one V2Ray field rule; key is "domain" or "ip", and every match goes to the "direct"
     * outbound.
     */
    private fun directRule(key: String, values: List<String>) =
        mapOf("type" to "field", key to values, "outboundTag" to "direct")

    // 停止核心并关闭 VPN 接口
    private fun stopV2Ray() {
        // Also runs from onDestroy after a stop broadcast. mInterface is nulled here, so the
        // second call finds no interface left to close.
        Libv2ray.stop()
        mInterface?.close()
        mInterface = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver)
        stopV2Ray()
    }

    companion object {
        private const val TUN_ADDRESS = "10.10.14.1"
        private const val SOCKS_PORT = 10808
        private val DNS_SERVERS = listOf("1.1.1.1", "8.8.8.8")
    }
}

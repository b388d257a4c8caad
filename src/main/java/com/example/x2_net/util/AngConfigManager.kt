/*
 * Turns share links into V2Ray proxy outbound JSON and stores each one in MMKV under a random guid
 * for V2RayVpnService to read. importBatchConfig keeps the lines that start with a known scheme
 * and parses each one. Parsing reads either vmess's Base64 JSON or a URI's user info, host, port
 * and query, and outbound and stream assemble the result. Links that fail to parse are skipped,
 * and the first one stored becomes the selected server.
 */
package com.example.x2_net.util

import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

object AngConfigManager {
    // 节点存于 "SERVER_CONFIG": guid -> 代理出站 (V2Ray outbound JSON)
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Prefix match is case-sensitive and must be at the start of a trimmed line.
     */
    private val schemes = listOf("vmess://", "vless://", "trojan://", "ss://")

    /**
     * 导入分享链接 (每行一个); 不追加时先清掉旧节点; 第一个导入的成为 SELECTED_SERVER;
     * selectSub 为 true 时 subid 记为 SELECTED_SUB.
     * @return 导入数, 没有一行是链接时 -1
     */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean, selectSub: Boolean): Int {
        // Null text is treated as empty; surrounding spaces on each line are trimmed before the
        // scheme check.
        val links = servers.orEmpty().lines().map { it.trim() }
            .filter { line -> schemes.any { line.startsWith(it) } }
        if (links.isEmpty()) return -1
        // Clearing happens only after at least one link-like line is found. Text with no links
        // leaves the old nodes, but if every link then fails to parse, the old nodes are already
        // gone and 0 is returned.
        if (!append) serverStorage.allKeys().forEach { serverStorage.removeValueForKey(it) }
        var count = 0
        for (link in links) {
            // Any exception from parse, such as a bad Base64 payload, a missing field or a
            // non-numeric port, skips that line without counting it.
            val outbound = runCatching { parse(link) }.getOrNull() ?: continue
            // The 36-character UUID minus its four hyphens leaves a 32-character hex key.
            val guid = UUID.randomUUID().toString().replace("-", "")
            serverStorage.encode(guid, outbound.toString())
            // count++ compares the old value, so only the first successfully parsed link is
            // selected.
            if (count++ == 0) mainStorage.encode("SELECTED_SERVER", guid)
        }
        // The subid is recorded even when no link parsed.
        if (selectSub) mainStorage.encode("SELECTED_SUB", subid)
        return count
    }

    private fun parse(link: String): JSONObject {
        if (link.startsWith("vmess://")) {
            // The payload after the 8-character prefix is decoded. A decode failure yields "" and
            // JSONObject then throws, which importBatchConfig catches. id, add and port are
            // required; aid defaults to 0 and scy to "auto".
            val j = JSONObject(Utils.decode(link.substring(8)))
            val user = mapOf("id" to j.getString("id"), "alterId" to j.optInt("aid"), "security" to j.optString("scy", "auto"))
            val path = j.optString("path")
            // vmess fields are renamed to the share-URI query names so that stream() treats both
            // link forms alike. path fills both the ws path and the grpc serviceName, and stream
            // picks whichever matches net.
            val q = mapOf("type" to j.optString("net"), "security" to j.optString("tls"), "sni" to j.optString("sni"),
                "host" to j.optString("host"), "path" to path, "serviceName" to path)
            return outbound("vmess", j.getString("add"), j.getString("port").toInt(), user, q)
        }
        var uri = URI(link)
        // 旧式 ss: ss://Base64(method:password@host:port)#remarks
        if (uri.port < 0 && link.startsWith("ss://")) uri = URI("ss://" + Utils.decode(link.substring(5).substringBefore('#')))
        // Parts without '=' are dropped and values are URL-decoded; with a repeated key, the last
        // one wins. "a=1&b&c=%2F" gives a=1 and c=/.
        val q = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = uri.userInfo
        return when (uri.scheme) {
            "vless" -> outbound("vless", uri.host, uri.port, mapOf("id" to user, "encryption" to (q["encryption"] ?: "none"), "flow" to q["flow"].orEmpty()), q)
            // trojan 默认走 TLS
            "trojan" -> outbound("trojan", uri.host, uri.port, mapOf("password" to user), q + ("security" to (q["security"] ?: "tls")))
            else -> {
                // User info that already contains ':' is taken as plain "method:password";
                // otherwise it is Base64-decoded first. limit = 2 keeps any later ':' inside the
                // password, so "aes-256-gcm:pw2" gives method aes-256-gcm and password pw2.
                val (method, password) = (if (':' in user) user else Utils.decode(user)).split(':', limit = 2)
                outbound("shadowsocks", uri.host, uri.port, mapOf("method" to method, "password" to password), q)
            }
        }
    }

    private fun outbound(protocol: String, address: String, port: Int, user: Map<String, Any>, q: Map<String, String>): JSONObject {
        val server = mapOf("address" to address, "port" to port)
        // vmess and vless nest the server under vnext with a users list; trojan and shadowsocks
        // merge the user fields straight into the server entry.
        val settings = if (protocol == "vmess" || protocol == "vless") mapOf("vnext" to listOf(server + ("users" to listOf(user))))
        else mapOf("servers" to listOf(server + user))
        return JSONObject(mapOf("tag" to "proxy", "protocol" to protocol, "settings" to settings, "streamSettings" to stream(q)))
    }

    // 传输方式与 TLS, 按链接所给
    private fun stream(q: Map<String, String>): Map<String, Any> {
        // A missing or empty type means tcp.
        val net = q["type"].orEmpty().ifEmpty { "tcp" }
        val sec = q["security"].orEmpty()
        val stream = mutableMapOf<String, Any>("network" to net)
        // Only ws and grpc get transport settings; any other network carries just its name.
        when (net) {
            "ws" -> stream["wsSettings"] = mapOf("path" to q["path"].orEmpty(), "headers" to mapOf("Host" to q["host"].orEmpty()))
            "grpc" -> stream["grpcSettings"] = mapOf("serviceName" to q["serviceName"].orEmpty())
        }
        // Only tls or reality add security. filterValues drops null or empty entries, so for
        // reality with sni, pbk and sid the result is a realitySettings object holding serverName,
        // publicKey and shortId only.
        if (sec == "tls" || sec == "reality") {
            stream["security"] = sec
            stream[sec + "Settings"] = mapOf("serverName" to q["sni"], "fingerprint" to q["fp"], "publicKey" to q["pbk"],
                "shortId" to q["sid"]).filterValues { !it.isNullOrEmpty() }
        }
        return stream
    }
}

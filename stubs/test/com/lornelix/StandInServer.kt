// Stand-in for the SDK's server and the DNS-over-HTTPS providers (doh.pub, dns.alidns.com), which
// can't be had here. Test-only: one local HTTPS server with its own certificate for the hosts it
// serves; the SDK reaches it as an HTTP proxy (CONNECT tunnels), so the code's URLs stay as they are.
package com.lornelix

import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDomainTxtItem
import com.lornelix.common.data.HenNullResult
import com.lornelix.common.data.HenUser
import com.lornelix.conduit.data.HenEventItem
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.encodeUtf8

/**
 * [txt]: each domain's TXT strings (the API lines' base URLs); [txtDomains]: the config's domains.
 * While [down], it closes every connection it is asked on, as a server that is gone.
 */
class StandInServer(
    private val appKey: String,
    private val txt: Map<String, List<String>>,
    private val txtDomains: List<String>,
) : Dispatcher() {
    val users = ConcurrentHashMap<String, HenUser>()
    val events = CopyOnWriteArrayList<HenEventItem>()
    @Volatile var down = false

    // MockWebServer reads plain requests on a connection while peek() says "in tunnel", then starts
    // TLS; the CONNECT answered on that connection's thread ends it
    private val tunnelled = ThreadLocal<Boolean>()
    private val tunnel = MockResponse.Builder().inTunnel().build()
    private val hosts = listOf("api.vendor.example", "api.config-service.example", "doh.pub", "dns.alidns.com") +
        txt.values.flatten().map { it.toHttpUrl().host }
    private val cert = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.protocols = listOf(Protocol.HTTP_1_1) // a socket closed while [down] then fails the call
        it.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        it.start()
    }
    val proxy = server.proxyAddress
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()

    override fun peek(): MockResponse =
        if (tunnelled.get() == true) MockResponse().also { tunnelled.set(false) } else tunnel

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return MockResponse.Builder().onResponseStart(SocketEffect.CloseSocket()).build()
        if (request.method == "CONNECT") {
            // a host it doesn't serve gets no tunnel
            if (request.target.substringBefore(':') !in hosts) return MockResponse.Builder().code(503).build()
            tunnelled.set(true)
            return tunnel
        }
        val url = request.url
        // Any path and type parameter get a TXT-style answer here, whereas real DNS-over-HTTPS
        // JSON endpoints answer the record type asked for.
        if (url.host in listOf("doh.pub", "dns.alidns.com")) return reply(doh(url.queryParameter("name").orEmpty()))
        // 接口请求：头部签名由 SDK 的签名拦截器写入
        val signed = listOf("appId", "channelId", "os", "st", "ts", "userId", "userCreatedAt")
            .mapNotNull { name -> request.headers[name]?.let { name to it } }.toMap()
        if (request.headers["sign"] != sign(signed)) return reply(fail("bad header sign"))
        if (url.encodedPath == "/cache/config.capi") {
            return reply(Json.encodeToString(HenNullResult(0, "", HenConfig(txtDomains.map { HenDomainTxtItem(it) }))))
        }
        val body = Json.decodeFromString<Map<String, String>>(request.body?.utf8().orEmpty())
        if (body["sign"] != sign(body - "sign")) return reply(fail("bad sign"))
        val sdkUserId = body["sdkUserId"].orEmpty()
        return reply(
            when (url.encodedPath) {
                "/logic/regGuest.api", "/logic/regUser.api" -> Json.encodeToString(HenNullResult(0, "", user(sdkUserId)))
                "/logic/eventLog.api" -> {
                    if (users[sdkUserId]?.token != request.headers["X-Token"]) fail("bad token")
                    else {
                        events += Json.decodeFromString<List<HenEventItem>>(body["events"].orEmpty())
                        Json.encodeToString(HenNullResult(0, "", true))
                    }
                }
                else -> fail("no api ${url.encodedPath}")
            }
        )
    }

    private fun user(sdkUserId: String): HenUser = users.computeIfAbsent(sdkUserId) {
        HenUser("u${users.size + 1}", System.currentTimeMillis(), UUID.randomUUID().toString())
    }

    // HenHttp.sHex 的规则：非空参数排序拼接，追加 key 取 md5
    private fun sign(data: Map<String, String>) =
        (data.filterValues { it != "" }.map { "${it.key}=${it.value}" }.sorted().joinToString("&") + "&key=$appKey")
            .encodeUtf8().md5().hex()

    // DNS-over-HTTPS 的 JSON 应答：一条 TXT 记录，每个带引号的字符串是一条线路
    private fun doh(name: String) = buildJsonObject {
        put("Status", if (name in txt) 0 else 3)
        putJsonArray("Question") { addJsonObject { put("name", "$name."); put("type", 16) } }
        putJsonArray("Answer") {
            // The TTL is always 600, where a real resolver reports the record's remaining TTL.
            txt[name]?.let { lines -> addJsonObject { put("name", "$name."); put("type", 16); put("TTL", 600); put("data", lines.joinToString(" ") { "\"$it\"" }) } }
        }
    }.toString()

    private fun fail(msg: String) = Json.encodeToString(HenNullResult<Boolean>(1, msg))

    private fun reply(json: String) = MockResponse.Builder().setHeader("Content-Type", "application/json").body(json).build()
}

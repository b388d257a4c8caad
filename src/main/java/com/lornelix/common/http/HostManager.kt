/*
 * Finds and uses the SDK's API lines. init runs on a "hen-init" thread in this order: DNS setup,
 * line loading, config loading, then the initDone flag. Line loading asks DNS-over-HTTPS for TXT
 * records of each known domain and stores the first non-empty set of base URLs in HttpStorage.
 * proceedSdk then sends each non-CDN request to those lines in turn, last good line first, and
 * records whichever answers. Line choices persist in HttpStorage across starts.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenLineList
import com.lornelix.common.util.LogUtil
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 接口线路：启动时从 TXT 记录取线路，请求时按线路依次尝试
 */
object HostManager {
    /**
     * DNS record type number for TXT, as used in DoH JSON answers.
     */
    private const val TYPE_TXT = 16

    fun init(listener: HenInitListener?) {
        // The listener is called on this background thread, not on the main thread.
        thread(name = "hen-init") {
            try {
                HttpConfigure.initDns()
                loadLines()
                HttpStorage.loadConfig()
                // Set only after all three steps succeed. Any exception skips it and reports
                // failure with the exception's text.
                HenConfigure.initDone = true
                listener?.onCallBack(true, "init success")
            } catch (e: Exception) {
                LogUtil.logE("init err ${e.message}")
                listener?.onCallBack(false, e.toString())
            }
        }
    }

    // 依次查询 TXT 域名，上次成功的域名优先；第一个给出线路的域名被保存
    private fun loadLines() {
        // The DoH query goes through a copy of the SDK client without the SDK's own request
        // handling, such as the ts and sign headers that HenSignInterceptor adds.
        val client = HenHttp.getClient().newBuilder()
            .apply {
                // 只去掉 SDK 自己的拦截器，调用方经 HenHttp.init 设置的保留
                interceptors().removeAll { it is HenDomainInterceptor || it is HenHeaderInterceptor }
                networkInterceptors().removeAll {
                    it is HenSignInterceptor || it is HenCryptInterceptor || it is HttpServerTime.TimeInterceptor
                }
            }
            .addFastTimeOut()
            .build()
        // Remote domains come before local ones, and duplicates are tried once. A stable sort on
        // "is last good" moves that domain to the front and keeps the rest in order.
        val domains = (HttpStorage.txtRemote.list + HttpStorage.txtLocal.list).map { it.domain }
            .distinct()
            .sortedByDescending { it == HttpStorage.lastTxtDomain }
        for (domain in domains) {
            try {
                val lines = txtLines(client, domain)
                // An empty answer moves on to the next domain. If no domain gives lines, lineList
                // is left as it was and init still succeeds.
                if (lines.isEmpty()) continue
                HttpStorage.lineList = HenLineList(lines)
                HttpStorage.lastTxtDomain = domain
                return
            } catch (e: Exception) {
                // One failing domain, for example a DoH error code or bad JSON, is logged and the
                // next is tried.
                LogUtil.logE("txt $domain err ${e.message}")
            }
        }
    }

    // 一条 TXT 记录可含多个带引号的字符串；不带引号时整条即一个字符串
    private val txtString = Regex("\"([^\"]*)\"")

    // DNS-over-HTTPS 的 JSON 应答：每条 TXT 字符串是一条线路的 base url
    private fun txtLines(client: OkHttpClient, domain: String): List<String> {
        val request = Request.Builder().url(HttpConfigure.dohTxtUrl(domain))
            .header("Accept", "application/dns-json")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("doh code ${response.code}")
            val answers = Json.parseToJsonElement(response.body.string()).jsonObject["Answer"]?.jsonArray
                ?: return emptyList()
            return answers.map { it.jsonObject }
                .filter { it["type"]?.jsonPrimitive?.int == TYPE_TXT }
                .flatMap { answer ->
                    val data = answer["data"]?.jsonPrimitive?.content.orEmpty()
                    // A data value with two quoted strings gives two candidates; unquoted data is
                    // taken whole as one.
                    txtString.findAll(data).map { it.groupValues[1] }.toList().ifEmpty { listOf(data) }
                }
                .filter { it.toHttpUrlOrNull() != null }
        }
    }

    /**
     * CDN 请求按原样发出；其他请求按线路依次尝试，上次成功的线路优先
     */
    fun proceedSdk(chain: Interceptor.Chain, path: String, builder: Request.Builder, isCdn: Boolean): Response {
        val lines = HttpStorage.lineList.list
        // With no lines loaded yet, the request goes to the URL it already has.
        if (isCdn || lines.isEmpty()) return chain.proceed(builder.build())
        val lastLineId = HttpStorage.lastLineId
        // With lines A, B, C and last good C, the order tried is C, A, B.
        for (line in lines.sortedByDescending { it == lastLineId }) {
            try {
                // A trailing slash on the line is trimmed so that exactly one '/' joins it to
                // path.
                val response = chain.proceed(builder.url(line.trimEnd('/') + "/" + path).build())
                HttpStorage.lastLineId = line
                return response
            } catch (e: IOException) {
                LogUtil.logE("line $line err ${e.message}")
            }
        }
        // Thrown only after every line has failed with IOException.
        throw DomainCountException()
    }
}

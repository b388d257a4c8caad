/*
 * Holds one lazily built OkHttpClient that every request shares, and creates request builders
 * bound to it. The client is built either by init, which lets a caller extend the builder, or with
 * defaults on the first getClient. Whichever runs first wins, so init only has an effect before
 * any request executes. sHex produces an MD5 signature over request parameters.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import java.io.File
import kotlin.reflect.KType
import okhttp3.Cache
import okhttp3.OkHttpClient
import okio.ByteString.Companion.encodeUtf8

/**
 * desc: 仅支持 GET 和 POST 请求基础请求
 */
object HenHttp {
    /**
     * Volatile so that the unsynchronized read in getClient sees a client published by another
     * thread.
     */
    @Volatile
    private var client: OkHttpClient? = null

    /**
     * 初始化
     */
    fun init(builder: (OkHttpClient.Builder.() -> Unit)) {
        // Once a client exists, a later init is ignored, including its builder lambda.
        synchronized(this) {
            if (client == null) {
                client = buildDefaultClient(builder)
            }
        }
    }

    @JvmStatic
    fun getClient(): OkHttpClient {
        return client ?: synchronized(this) {
            client ?: buildDefaultClient().also {
                client = it
            }
        }
    }


    private fun buildDefaultClient(configure: (OkHttpClient.Builder.() -> Unit)? = null): OkHttpClient {
        // The disk cache lives under cacheDir/henApi and is capped at 1024*1024*100 = 104,857,600
        // bytes.
        val cache = Cache(File(HenConfigure.app.cacheDir, "henApi"), 1024 * 1024 * 100L)
        val builder = OkHttpClient.Builder()
            .dns(DnsTimeOut())
            .dns(HttpConfigure.getDns())
            .cache(cache)
            .addInterceptor(HenDomainInterceptor())
            .addInterceptors(HenConfigure.app)

        // The caller's configuration runs after the built-in application interceptors, so any
        // interceptor it adds comes after HenDomainInterceptor. It also runs before the network
        // interceptors below.
        configure?.invoke(builder)

        // Network interceptors run in the order added, so the time interceptor sees the raw
        // response before HenCryptInterceptor rewrites its body.
        builder.addNetworkInterceptor(HenCryptInterceptor())
            .addNetworkInterceptor(HttpServerTime.TimeInterceptor())
        return builder.build()
    }

    fun <T> get(url: String, type: KType): HenRequestBuilder<T> {
        return HenRequestBuilder(HenRequestBuilder.GET, url, type)
    }

    fun <T> post(url: String, type: KType): HenRequestBuilder<T> {
        return HenRequestBuilder(HenRequestBuilder.POST, url, type)
    }

    fun <T> postJson(url: String, type: KType): HenRequestBuilder<T> {
        return HenRequestBuilder(HenRequestBuilder.POST, url, type)
    }

    /**
     * 生成签名：非空参数排序拼接后追加 key 取 md5
     */
    fun sHex(data: Map<String, Any?>): String {
        // Whole key=value strings are sorted. Example: {b=2, a=1, c=""} gives
        // a=1&b=2&key=<appKey>, then the lowercase hex MD5 of its UTF-8 bytes. Only empty strings
        // are dropped; a null value stays and is written as null.
        return StringBuilder()
            .apply {
                data.entries
                    .filter { it.value != "" }
                    .map { "${it.key}=${it.value}" }
                    .sorted()
                    .joinTo(this, "&")
                append("&key=${HenConfigure.appKey}")
            }.toString().encodeUtf8().md5().hex()
    }
}

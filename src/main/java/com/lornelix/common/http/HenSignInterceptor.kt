/*
 * Network interceptor that stamps each request with server time and a sign header. It signs only
 * the listed headers that the request actually carries.
 */
package com.lornelix.common.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 签名：写入服务器时间 ts，再对请求带有的 [names] 头取 sign
 */
@PublishedApi
internal class HenSignInterceptor(private val names: Array<String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // ts is set before reading headers so that it can be one of the signed names.
        val builder = chain.request().newBuilder().header("ts", HttpServerTime.now.toString())
        val headers = builder.build().headers
        // Names are kept in array order, and missing headers are left out rather than signed as
        // empty.
        val data = names.filter { headers[it] != null }.associateWith { headers[it] }
        return chain.proceed(builder.header("sign", HenHttp.sHex(data)).build())
    }
}

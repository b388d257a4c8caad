/*
 * Strips the scheme, host and port from each request URL. It then passes the remaining path, the
 * request builder and the CDN flag to HostManager.proceedSdk, which produces the response.
 */
package com.lornelix.common.http

import okhttp3.Interceptor
import okhttp3.Response

internal class HenDomainInterceptor : Interceptor {
    private val regex = Regex("https?://[\\w\\-\\.\\:]+/")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val isCdn = request.headers.contains("X-CDN" to "1")
        val httpUrl = request.url
        val newBuilder = request.newBuilder().url(httpUrl)

        val path = regex.replace(httpUrl.toString(), "")
        return HostManager.proceedSdk(chain, path, newBuilder, isCdn)
    }
}

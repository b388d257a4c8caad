/*
 * Network interceptor that replaces a response body with the result of NativeHenUtil.m11 and
 * labels the result as JSON. Failed CDN responses and responses carrying the header encrypted: 0
 * pass through unchanged.
 */
package com.lornelix.common.http

import com.lornelix.common.NativeHenUtil
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 解密
 */
internal class HenCryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val isCdn = request.headers.contains("X-CDN" to "1")
        var response = chain.proceed(request)

        // A failed CDN response is returned before its body is read, so the caller still receives
        // the error body.
        if (isCdn && !response.isSuccessful) return response

        val encryptedHeader = response.headers.contains("encrypted" to "0")
        if (encryptedHeader) return response

        val body = response.body
        // bytes() consumes the body, so every path after this line must attach a new body built
        // from these bytes.
        val encryptedBytes = body.bytes()
        val decryptedBytes = NativeHenUtil.m11(encryptedBytes)
            ?: return response.newBuilder().body(encryptedBytes.toResponseBody(body.contentType())).build()
        val mediaType = "application/json".toMediaType()
        val resBody = decryptedBytes.toResponseBody(mediaType)

        // Content-Length is taken from the new body, so it matches the rewritten bytes.
        response = response.newBuilder()
            .header("Content-Type", mediaType.toString())
            .header("Content-Length", resBody.contentLength().toString())
            .body(resBody)
            .build()

        return response
    }
}

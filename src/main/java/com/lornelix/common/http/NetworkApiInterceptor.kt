/*
 * Serves offline requests from files that OkHttp's disk cache wrote earlier. When no network is
 * available and the request carries X-CDN: 1, the cached body is returned as a synthetic 200 JSON
 * response. In every other case the request goes on unchanged.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.network.isNetworkAvailable
import com.lornelix.common.util.size
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

internal class NetworkApiInterceptor(private val childPath: String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!HenConfigure.app.isNetworkAvailable()) {
            // Offline requests without an eligible cache file fail with ConnectivityException.
            val file = apiCacheFile(request,childPath)
                ?: throw ConnectivityException()

            val mediaType = "application/json".toMediaTypeOrNull()
            // The whole cached body is read into memory at once.
            val content = file.inputStream().use { it.readBytes() }
            val body = content.toResponseBody(mediaType)
            return Response.Builder()
                .header("Content-Type", mediaType.toString())
                .header("Content-Length", body.contentLength().toString())
                .code(200)
                .message("cache api")
                .body(body)
                .protocol(Protocol.HTTP_1_0)
                .request(request).build()
        }
        return chain.proceed(request)
    }

    companion object {
        private val regex = Regex("https?://[\\w\\-\\.\\:]+/")
        fun apiCacheFile(request: Request, childPath: String): File? {
            if (!request.headers.contains("X-CDN" to "1")) return null
            // Cache.key hashes the URL, and the ".1" suffix is the body file of an OkHttp disk
            // cache entry. childPath must therefore name that cache's directory under cacheDir.
            val key = Cache.key(request.url)
            val file = File(HenConfigure.app.cacheDir, "$childPath/$key.1")
            // A missing or empty file counts as no cache.
            if (!file.exists() || file.size() <= 0L) {
                return null
            }
            return file
        }
    }
}

/*
 * Fails the first requests on each URL path on purpose. A per-path counter is raised on every
 * call, and until it reaches threshold the call throws DomainCountException instead of proceeding.
 */
package com.lornelix.common.http

import com.lornelix.common.util.LogUtil
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

// 用于测试的拦截器
class NetworkTestInterceptor(private val threshold: Int = 4) : Interceptor {
    private val paths = arrayListOf<String>()
    private val pathCountMap = ConcurrentHashMap<String, Int>()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val pathCount = incrementPathCount(path)
        // With the default of 4, calls one to three on a path throw and every later call proceeds;
        // counts are never reset.
        if (pathCount < threshold) {
            LogUtil.logE("ConnectivityException => count=$pathCount ${request.url}")
            throw DomainCountException("test ---> fake path")
        }
        return chain.proceed(request.newBuilder().build())
    }

    private fun incrementPathCount(path: String): Int {
        // The lock makes the read, increment and write one step across threads.
        synchronized(pathCountMap) {
            val count = (pathCountMap[path] ?: 0) + 1
            pathCountMap[path] = count
            return count
        }
    }
}

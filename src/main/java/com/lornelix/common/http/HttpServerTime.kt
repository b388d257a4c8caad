/*
 * Keeps an estimate of server time as an offset from the monotonic elapsedRealtime clock, so
 * changes to the device's wall clock do not shift it. The interceptor feeds it from response Date
 * headers.
 */
package com.lornelix.common.http

import android.os.SystemClock
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

object HttpServerTime {
    /**
     * 以 [SystemClock.elapsedRealtime] 为相对基准时间
     */
    private var diffTime = Long.MIN_VALUE

    fun sync(serverTime: Long) {
        diffTime = serverTime - SystemClock.elapsedRealtime()
    }

    val now: Long
        get() = if (diffTime == Long.MIN_VALUE) System.currentTimeMillis()
        else diffTime + SystemClock.elapsedRealtime()

    internal class TimeInterceptor : Interceptor {
        private var minResponseTime = Long.MAX_VALUE

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Request
            val startTime = System.nanoTime()
            val response = chain.proceed(chain.request())
            // Response
            val diff = System.nanoTime() - startTime

            // Only a round trip faster than any seen before resyncs, because the Date header's
            // error grows with latency. For example, 300 ms syncs, a later 500 ms is ignored, and
            // 120 ms resyncs.
            if (diff < minResponseTime) {
                response.headers.getDate("Date")?.also {
                    sync(it.time)
                    minResponseTime = diff
                }
            }
            return response
        }
    }

}

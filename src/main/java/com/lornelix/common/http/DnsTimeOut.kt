/*
 * Resolves host names for OkHttp with a time limit: the blocking system lookup runs on a worker
 * thread as a FutureTask, and the caller waits at most timeout milliseconds (15,000 by default).
 * Any failure, including the wait running out, is rethrown as an UnknownHostException with the
 * original cause attached.
 */
package com.lornelix.common.http

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.Dns

class DnsTimeOut(private val timeout: Long = 15 * 1000L) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val task = FutureTask {
                InetAddress.getAllByName(hostname).toList()
            }
            Executors.newFixedThreadPool(50).apply { execute(task) }.shutdown()
            return task[timeout, TimeUnit.MILLISECONDS]
        } catch (e: Exception) {
            // 超时了需要自己抛异常
            val unknownHost = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            unknownHost.initCause(e)
            throw unknownHost
        }
    }
}

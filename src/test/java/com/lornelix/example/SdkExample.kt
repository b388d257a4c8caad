/*
 * Runs the SDK under Robolectric as an app would, with its HTTPS traffic sent through
 * StandInServer as a proxy. It starts ConduitManager twice, registers a guest and sends events,
 * one of them while the server drops every connection. After each step it prints what HttpStorage,
 * UserStorage and StorageManager hold, and at the end what the server received. SDK calls are
 * asynchronous, so each is followed by waitFor, which pumps the main looper until the awaited
 * callback or stored value appears.
 */
package com.lornelix.example

import android.app.Application
import android.os.Looper
import com.lornelix.StandInServer
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenHttpCallback
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.http.HenHttp
import com.lornelix.common.http.HttpStorage
import com.lornelix.common.http.UserStorage
import com.lornelix.conduit.ConduitManager
import com.lornelix.conduit.util.StorageManager
import java.util.concurrent.CompletableFuture
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The SDK run as its caller runs it, against the stand-in server (not part of the default test run):
 * mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // this class is the SDK's caller, not the app's App
class SdkExample {
    /**
     * The key must match the one given to preInit, because the server checks each request's sign
     * with it and answers with a failure otherwise.
     */
    private val server = StandInServer(
        "YOUR_APP_KEY",
        mapOf("lines.example" to listOf("https://line1.example/", "https://line2.example/")),
        listOf("lines.example")
    )

    // SDK callbacks arrive on the main looper (or an OkHttp thread): idle it while waiting
    private fun waitFor(done: () -> Boolean) {
        // There is no time limit, so a condition that never holds keeps the test running.
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Both callbacks complete the same future, so a failed call ends the step just as a successful
     * one does.
     */
    private fun step(name: String, call: (HenHttpCallback) -> Unit) {
        val done = CompletableFuture<Unit>()
        call(object : HenHttpCallback {
            override fun onSuccess() = println("$name: onSuccess").also { done.complete(Unit) }
            override fun onFail(e: Throwable) = println("$name: onFail $e").also { done.complete(Unit) }
        })
        waitFor { done.isDone }
    }

    @Test
    fun run() {
        HenConfigure.preInit(RuntimeEnvironment.getApplication(), "vpn", "YOUR_APP_KEY", false)
        HenHttp.init {
            proxy(server.proxy)
            // The client trusts the server's own certificate, which names every host the server
            // serves; without it, the TLS handshakes through the tunnel fail.
            sslSocketFactory(server.trust.sslSocketFactory(), server.trust.trustManager)
        }
        for (start in 1..2) {
            val done = CompletableFuture<Unit>()
            ConduitManager.init(object : HenInitListener {
                override fun onCallBack(isSuccess: Boolean, msg: String) {
                    println("start $start: init onCallBack($isSuccess, $msg)")
                    done.complete(Unit)
                }
            })
            // Waits for both the listener and the config's TXT domains, so the prints below see
            // them.
            waitFor { done.isDone && HttpStorage.txtRemote.list.isNotEmpty() }
            println("  TXT domains from the config: ${HttpStorage.txtRemote.list.map { it.domain }}")
            println("  lines: ${HttpStorage.lineList.list} (TXT domain: '${HttpStorage.lastTxtDomain}')")
        }

        step("regGuest") { ConduitManager.regGuest("guest-1", it) }
        println("  stored user: id=${UserStorage.userId} createdAt=${UserStorage.userCreatedAt} token=${UserStorage.token}")
        println("  last good line: ${HttpStorage.lastLineId}")

        // The server accepts events only with the X-Token it gave this user, so regGuest has to
        // come first.
        step("event app_open") { ConduitManager.event("guest-1", "app_open", mapOf("from" to "example"), it) }
        server.down = true
        step("event vpn_on (server down)") { ConduitManager.event("guest-1", "vpn_on", it) }
        // Ends only once the SDK has queued an event in StorageManager after the failed call.
        waitFor { StorageManager.getEvents().isNotEmpty() }
        println("  queued: ${StorageManager.getEvents()}")
        server.down = false
        step("event vpn_off") { ConduitManager.event("guest-1", "vpn_off", it) }
        println("  queued: ${StorageManager.getEvents()}")

        println("server's users: ${server.users}")
        println("server's events: ${server.events}")
    }
}

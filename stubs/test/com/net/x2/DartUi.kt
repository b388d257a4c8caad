// Stand-in for the app's Dart UI (Flutter's Dart side can't be had here). It starts MainActivity as
// Android does, sends calls over `channel/native`, reads the calls native code makes over
// `channel/ui`, and does Android's part for the services the app starts (Robolectric creates none).
package com.net.x2

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Each call waits for its reply over at most 20 rounds, each round starting queued services and
 * then idling the main looper for 100 ms, so up to two seconds of looper time. Services run once
 * more after the loop, and a call with no reply by then returns with answered false.
 */
class DartUi {
    /** A reply to one call: its value, or the error's code and message, or none at all. */
    data class Reply(val value: Any? = null, val error: String? = null, val answered: Boolean = true)

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val services = mutableListOf<ServiceController<out Service>>()

    fun call(method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        messenger.send("channel/native", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(error = "$errorCode: $errorMessage")
            }
            override fun notImplemented() { reply = Reply(error = "not implemented") }
        })
        // Some branches reply later from a coroutine on the main looper.
        for (step in 0 until 20) {
            runServices()
            if (reply != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        runServices()
        return reply ?: Reply(answered = false)
    }

    /** The calls native code made to the UI since the last read: the method and its argument. */
    fun uiCalls(): List<Pair<String, Any?>> =
        messenger.toDart.map { it.second.method to it.second.arguments }.also { messenger.toDart.clear() }

    /** Creates and starts each service the app asked for; destroys each one that stopped itself. */
    fun runServices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            looper.idle()
        }
        services.removeAll { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }
}

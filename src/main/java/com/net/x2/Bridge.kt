/*
 * Connects the Flutter UI to the native side over two method channels. Calls from Dart arrive on
 * channel/native and are dispatched by method name, while invokeFlutterMethod sends calls back to
 * Dart on channel/ui. Start, stop and prepare go to the Listener passed to init, and node, routing
 * and per-app settings go to VRayManager. init must run before invokeFlutterMethod or any incoming
 * call, because the send channel and the listener are both lateinit.
 */
package com.net.x2

import android.content.Context
import android.util.Log
import com.example.x2_net.VRayManager
import com.example.x2_net.util.AppManagerUtil
import com.meituan.android.walle.WalleChannelReader
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Bridge {

    private const val SEND_CHANNEL = "channel/ui"
    private const val RECEIVE_CHANNEL = "channel/native"

    private lateinit var sendChannel: MethodChannel

    lateinit var listener: Listener
    /**
     * Starts as true and is replaced only when Dart sends ui_is_in_main.
     */
    var flutterIsInMain = true

    interface Listener {
        fun onPrepare()
        fun onStart()
        fun onStop()
    }

    /**
     * 注册 Channel
     */
    fun init(context: Context, flutterEngine: FlutterEngine, listener: Listener) {
        // Both channels use the same engine's binary messenger, and their names must match the
        // ones used on the Dart side.
        sendChannel = setupMethodChannel(flutterEngine, SEND_CHANNEL)
        initReceiveChannel(
            context,
            setupMethodChannel(flutterEngine, RECEIVE_CHANNEL)
        )

        this.listener = listener
    }

    // 初始化 ReceiveChannel
    private fun initReceiveChannel(context: Context, channel: MethodChannel) {

        // Most branches reply through result at once, but reload and reload_setting reply later
        // from a coroutine and return early.
        channel.setMethodCallHandler { call, result ->
            Log.d("MainActivity", "Method: " + call.method + " args: " + call.arguments)
            Log.d("Bridge", "result: " + result.toString())

            try {
                when (call.method) {
                    "prepare" -> {
                        listener.onPrepare()
                        result.success("")
                    }
                    "config" -> result.success("TRUE")
                    "on" -> {
                        val config = call.arguments
                        Log.d("Bridge", "on config: $config")
                        // The arguments are passed in their toString form, and the node is
                        // configured before onStart, which is the same order reload uses.
                        VRayManager.configNode(config.toString())
                        listener.onStart()
                        result.success("")
                        return@setMethodCallHandler
                    }
                    "off" -> {
                        listener.onStop()
                        result.success("")
                    }
                    "reload" -> {
                        listener.onStop()
                        // Stop is issued at once, then the coroutine waits 500 ms on the main
                        // thread before applying any new config, starting again and answering
                        // Dart.
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(500)
                            val config = call.arguments
                            val isString = config is String
                            Log.d("Bridge", "reload arguments_is:${isString} config: $config")
                            // A non-String or empty argument skips configNode, so the restart
                            // reuses the node that was configured before.
                            if (config is String) {
                                if(!config.isNullOrEmpty()) {
                                    Log.d("Bridge", "reload config set to v2ray")
                                    VRayManager.configNode(config)
                                }
                            }
                            listener.onStart()
                            result.success("")
                        }
                        return@setMethodCallHandler
                    }
                    "check" -> {
                        // Replies with the string on or off rather than a boolean.
                        result.success(if(VRayManager.isRunning) "on" else "off")
                    }
                    "set_app_enable" -> {
                        val config = call.arguments
                        Log.d("Bridge", "set_app_enable arguments: $config")
                        // String.toBoolean is true only for "true" in any letter case, so TRUE
                        // enables it while 1 or yes disable it.
                        VRayManager.appBlackEnable = config.toString().toBoolean()
                        result.success("")
                    }
                    "get_app_enable" -> {
                        // Returns a raw Boolean, while set_app_enable accepts any value and parses
                        // its text.
                        result.success(VRayManager.appBlackEnable)
                    }
                    "channel" -> result.success(WalleChannelReader.getChannel(context))
                    "get_all_app_list" -> {
                        // Uses the global App instance rather than the context given to init.
                        val data = AppManagerUtil.loadNetworkAppList(App.mApp)
                        Log.d("Bridge", "get_all_app_list: $data")
                        result.success(data)
                    }
                    "set_app_list" -> {
                        val config = call.arguments
                        val isList = config is List<*>
                        Log.d("Bridge", "set_app_list: $config   isList:$isList")
                        // Only a list replaces the set. Each entry is turned into a string and
                        // duplicates collapse, so [a, b, a] becomes {a, b}. Any other argument
                        // keeps the old set and still replies success.
                        if (config is List<*>) {
                            val appSet = config.mapTo(mutableSetOf()) { "$it" }
                            Log.d("Bridge", "set_app_list, appSet: $appSet")
                            VRayManager.appBlackList = appSet
                        }
                        result.success("")
                    }
                    "ui_is_in_main" -> {
                        val config = call.arguments
                        Log.d("Bridge", "ui_is_in_main: $config")
                        flutterIsInMain = config.toString().toBoolean()
                        // Echoes the parsed boolean back so Dart sees the value that was stored.
                        result.success(flutterIsInMain)
                    }
                    "route_direct" -> {
                        val domains_str = call.arguments.toString()
                        VRayManager.setDirectDomain(domains_str)
                        Log.d("Bridge", "设置direct domain: $domains_str")
                        result.success("")
                    }
                    "switch_mode_to_global" -> {
                        // Maps the parsed flag to an integer for switchRouteMode: true gives 1,
                        // and anything else gives 0.
                        val enable_global_mode = if (call.arguments.toString()
                                .toBoolean()
                        ) 1 else 0
                        VRayManager.switchRouteMode(enable_global_mode)
                        result.success("")
                    }
                    "current_route_mode" -> {
                        result.success(VRayManager.isRouteGlobal())
                    }
                    "reload_setting" -> {
                        Log.d("Bridge", "reload setting")
                        // Restarts without changing the config: a 100 ms pause, stop, a 500 ms
                        // pause, start, then the reply.
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(100)
                            listener.onStop()
                            delay(500)
                            listener.onStart()
                            result.success("")
                        }
                        return@setMethodCallHandler
                    }
                    else -> LogUtil.d("Bridge", "Method not found: " + call.method)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("Bridge", "Method error: " + e.message)
                // Synchronous failures in any branch come back to Dart as an error with code
                // "Method error" and the exception message.
                result.error("Method error", e.message, e)
            }
        }
    }

    /**
     * 调用 Flutter 方法
     */
    fun invokeFlutterMethod(method: String, args: Any?) {
        // No result callback is passed, so Dart's reply or error is not observed here.
        sendChannel.invokeMethod(method, args)
    }

    // 注册一个 Channel
    private fun setupMethodChannel(flutterEngine: FlutterEngine, name: String): MethodChannel {
        // The channel uses the default standard method codec on the engine's messenger.
        return MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
    }

}

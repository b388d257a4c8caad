// Stand-in for Flutter's method channel (the Flutter engine can't be had here): it joins a named
// channel to the engine's messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) {
        // Only queued on toDart: no Dart handler runs, unlike Flutter's.
        messenger.toDart.add(name to MethodCall(method, arguments))
    }
}

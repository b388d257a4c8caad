// Stand-in for the Flutter engine's messenger (the Flutter engine can't be had here). It hands a
// call from the Dart side to the handler registered for its channel and hands back the reply;
// calls from native code to the UI are kept for the Dart side to read.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls from native code to the UI: the channel and the call, oldest first. */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // The MethodCall object reaches the handler as it is, whereas Flutter's messenger carries
        // encoded bytes through a codec.
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

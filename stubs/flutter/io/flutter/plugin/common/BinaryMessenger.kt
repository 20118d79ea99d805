// Stand-in for Flutter's Android embedding (BinaryMessenger): where the Dart side plugs in. Method calls pass
// as objects, without a codec, between the native handlers of each channel and the Dart side's handlers.
package io.flutter.plugin.common

class BinaryMessenger {
  private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    nativeHandlers[channel] = handler
  }

  /** Dart's side: calls [method] on [channel]'s native handler; [reply] gets its answer. */
  fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
    val handler = nativeHandlers[channel] ?: return reply.notImplemented()
    handler.onMethodCall(MethodCall(method, arguments), reply)
  }

  /** Dart's side: [handler] receives what native code sends on [channel]. */
  fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
    dartHandlers[channel] = handler
  }

  fun sendToDart(channel: String, call: MethodCall) {
    dartHandlers[channel]?.invoke(call)
  }
}

// Stand-in for Flutter's Android embedding (MethodChannel): a named channel over the BinaryMessenger.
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

  fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMessageHandler(name, handler)

  /** Sends a call to the Dart side of this channel, without waiting for a reply. */
  fun invokeMethod(method: String, arguments: Any?) = messenger.sendToDart(name, MethodCall(method, arguments))
}

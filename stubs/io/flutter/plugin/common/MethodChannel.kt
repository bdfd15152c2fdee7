// Stand-in for Flutter's MethodChannel: no registry reachable here serves Flutter's embedding, so
// this holds only the handler and result types that the plug-in and the example call.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, this class takes no messenger or name and cannot register handlers or send
 * calls.
 */
class MethodChannel {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}

// Stand-in for Flutter's MethodCall: no registry reachable here serves Flutter's embedding, so this
// holds only what the plug-in and the example call.
package io.flutter.plugin.common

/**
 * Non-Map arguments give null here; Flutter also reads a JSONObject and throws on other types.
 */
class MethodCall(val method: String, val arguments: Any?) {
  // Arguments come as a map keyed by name; an absent key reads as null.
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/*
 * Turns channel calls from the Dart side into calls on TileCacheManager, choosing the action by
 * method name and reading its string arguments by key. Each call gets one answer: success with a
 * null payload after the change, MISSING_ARGUMENT, or notImplemented for a name it does not know.
 */
package com.mapbox.maps.mapbox_maps

import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Routes the tile cache calls that the Dart side sends over the method channel to TileCacheManager.
 */
class TileCacheMethodHandler : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      TileCacheMethods.SET_CACHE_BASE_PATH.key -> {
        // The elvis return leaves onMethodCall right after the error is sent, so the success at
        // the end is not also sent.
        val path = call.argument<String>("path") ?: return missing(result, "path")
        TileCacheManager.setCacheBasePath(path)
      }
      TileCacheMethods.REGISTER_OVERLAY.key -> {
        val urlTemplate = call.argument<String>("urlTemplate") ?: return missing(result, "urlTemplate")
        val overlayName = call.argument<String>("overlayName") ?: return missing(result, "overlayName")
        TileCacheManager.registerOverlay(urlTemplate, overlayName)
      }
      TileCacheMethods.UNREGISTER_OVERLAY.key -> {
        val overlayName = call.argument<String>("overlayName") ?: return missing(result, "overlayName")
        TileCacheManager.unregisterOverlay(overlayName)
      }
      TileCacheMethods.CLEAR_CACHE.key -> TileCacheManager.clearRegisteredOverlays()
      else -> return result.notImplemented()
    }
    result.success(null)
  }

  // Answers before anything is changed, so a call with a missing argument has no effect.
  private fun missing(result: MethodChannel.Result, name: String) =
    result.error("MISSING_ARGUMENT", "missing argument '$name'", null)
}

/*
 * Drives TileCacheMethodHandler with calls as the Dart side would send them and checks each effect
 * through TileCacheManager's own lookups. Before each test the overlays are cleared, the base path
 * is set to a fresh temporary folder and one tile file is written under osm, so only a registered
 * osm overlay makes the sample URL a hit.
 */
package com.mapbox.maps.mapbox_maps

import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class TileCacheMethodHandlerTest {
  @TempDir
  lateinit var dir: File

  private val handler = TileCacheMethodHandler()
  private val url = "https://tiles.example.com/4/3/5.png"

  @BeforeTest
  fun reset() {
    // TileCacheManager is called without an instance, so its state outlives each test and is reset
    // here.
    TileCacheManager.clearRegisteredOverlays()
    TileCacheManager.setCacheBasePath(dir.path)
    File(dir, "osm").mkdirs()
    // With the template {z}/{x}/{y} the URL 4/3/5 gives zoom 4, x 3, y 5, which is this file's
    // name.
    File(dir, "osm/x-3_y-5_zoom-4").writeText("tile")
  }

  // Sends one call as the Dart side would and returns the handler's answer as text.
  private fun call(method: String, vararg arguments: Pair<String, String>): String {
    // Stays "none" if the handler returns without answering; the handler answers before
    // onMethodCall returns, so reading it afterwards works.
    var answer = "none"
    handler.onMethodCall(MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = "ok" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
      override fun notImplemented() { answer = "not implemented" }
    })
    return answer
  }

  private fun register(name: String) =
    call(TileCacheMethods.REGISTER_OVERLAY.key, "urlTemplate" to "https://tiles.example.com/{z}/{x}/{y}.png", "overlayName" to name)

  @Test
  fun setCacheBasePathPointsLookupsAtTheFolder() {
    register("osm")
    // Moving the base path away directly first means the hit below can only come from the channel
    // call.
    TileCacheManager.setCacheBasePath(File(dir, "elsewhere").path)
    assertEquals("ok", call(TileCacheMethods.SET_CACHE_BASE_PATH.key, "path" to dir.path))
    assertEquals("tile", TileCacheManager.getCachedTile(url)?.decodeToString())
  }

  @Test
  fun registerOverlayMakesItsUrlsOverlayUrls() {
    assertEquals("ok", register("osm"))
    assertTrue(TileCacheManager.isOverlayUrl(url))
    assertEquals("tile", TileCacheManager.getCachedTile(url)?.decodeToString())
  }

  @Test
  fun unregisterOverlayDropsOnlyThatOverlay() {
    register("osm")
    call(TileCacheMethods.REGISTER_OVERLAY.key, "urlTemplate" to "https://other.example.com/{z}/{x}/{y}", "overlayName" to "other")
    assertEquals("ok", call(TileCacheMethods.UNREGISTER_OVERLAY.key, "overlayName" to "osm"))
    assertFalse(TileCacheManager.isOverlayUrl(url))
    assertTrue(TileCacheManager.isOverlayUrl("https://other.example.com/1/0/0"))
  }

  @Test
  fun clearCacheDropsEveryOverlay() {
    register("osm")
    call(TileCacheMethods.REGISTER_OVERLAY.key, "urlTemplate" to "https://other.example.com/{z}/{x}/{y}", "overlayName" to "other")
    assertEquals("ok", call(TileCacheMethods.CLEAR_CACHE.key))
    assertFalse(TileCacheManager.isOverlayUrl(url))
    assertFalse(TileCacheManager.isOverlayUrl("https://other.example.com/1/0/0"))
  }

  @Test
  fun missingArgumentOrUnknownMethodChangesNothing() {
    assertEquals("MISSING_ARGUMENT", call(TileCacheMethods.REGISTER_OVERLAY.key, "urlTemplate" to "https://tiles.example.com/{z}/{x}/{y}.png"))
    assertFalse(TileCacheManager.isOverlayUrl(url))
    // With no path given, the base path must stay on the temporary folder, which the hit below
    // confirms.
    assertEquals("MISSING_ARGUMENT", call(TileCacheMethods.SET_CACHE_BASE_PATH.key))
    register("osm")
    assertEquals("tile", TileCacheManager.getCachedTile(url)?.decodeToString())
    // An unknown name must not touch overlays even when it carries an overlayName.
    assertEquals("not implemented", call("tilecache#unknown", "overlayName" to "osm"))
    assertTrue(TileCacheManager.isOverlayUrl(url))
  }
}

/*
 * Checks how TileCacheManager maps XYZ, WMTS and WMS request URLs to files named
 * x-<x>_y-<y>_zoom-<z> in the overlay's folder under the base path, and when it reports a miss.
 * Every test starts with no overlays and no base path.
 */
package com.mapbox.maps.mapbox_maps.http

import java.io.File
import java.util.Locale
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class TileCacheManagerTest {
  @TempDir
  lateinit var dir: File

  @BeforeTest
  fun reset() {
    // Field.set with a null receiver needs a static field; renaming the property makes
    // getDeclaredField throw NoSuchFieldException.
    TileCacheManager.clearRegisteredOverlays()
    // The manager is a process-wide object with no public way to unset the base path.
    TileCacheManager::class.java.getDeclaredField("cacheBasePath").apply { isAccessible = true }.set(null, null)
  }

  // Each tile file holds its own name, so a hit tells which file was read.
  private fun save(overlay: String, vararg names: String) {
    File(dir, overlay).mkdirs()
    names.forEach { File(dir, "$overlay/$it").writeText(it) }
  }

  private fun read(url: String) = TileCacheManager.getCachedTile(url)?.decodeToString()

  @Test
  fun xyzTemplateReadsCapturesInTemplateOrder() {
    TileCacheManager.setCacheBasePath(dir.path)
    // Captures follow their place in the template, so 4/5/3 reads as zoom 4, y 5, x 3.
    TileCacheManager.registerOverlay("https://tiles.example.com/{z}/{y}/{x}.png", "osm")
    save("osm", "x-3_y-5_zoom-4")

    assertEquals("x-3_y-5_zoom-4", read("https://tiles.example.com/4/5/3.png"))
    assertTrue(TileCacheManager.isOverlayUrl("https://tiles.example.com/4/5/3.png"))
    assertFalse(TileCacheManager.isOverlayUrl("https://other.example.com/4/5/3.png"))

    // An Arabic default locale formats digits as Arabic-Indic ones, which no file is named with.
    val locale = Locale.getDefault()
    Locale.setDefault(Locale.forLanguageTag("ar"))
    try {
      assertEquals("x-3_y-5_zoom-4", read("https://tiles.example.com/4/5/3.png"))
    } finally {
      // Restored in finally so a failed assertion cannot leave the Arabic locale set for later
      // tests.
      Locale.setDefault(locale)
    }
  }

  @Test
  fun wmtsTemplateIsReadLikeXyz() {
    TileCacheManager.setCacheBasePath(dir.path)
    // TileMatrix is the zoom, TileCol x and TileRow y, so 4/3/5 names the same file an XYZ URL
    // would.
    TileCacheManager.registerOverlay("https://wmts.example.com/layer/{TileMatrix}/{TileCol}/{TileRow}.png", "wmts")
    save("wmts", "x-3_y-5_zoom-4")

    assertEquals("x-3_y-5_zoom-4", read("https://wmts.example.com/layer/4/3/5.png"))
  }

  @Test
  fun wms3857IsReadFromBboxCentreAndEstimatedZoom() {
    TileCacheManager.setCacheBasePath(dir.path)
    TileCacheManager.registerOverlay("https://wms.example.com/wms?bbox={bbox}&service=WMS&request=GetMap&crs=EPSG:3857", "wms")
    save("wms", "x-0_y-0_zoom-1", "x-1_y-1_zoom-1")

    // This box is half the EPSG:3857 world wide, giving zoom 1, and its centre (-10018754.17,
    // 10018754.17) lies in the upper-left quarter, tile 0, 0.
    val url = "https://wms.example.com/wms?bbox=-20037508.34,0,0,20037508.34&service=WMS&request=GetMap&crs=EPSG:3857"
    assertEquals("x-0_y-0_zoom-1", read(url))
    // Encoded commas and '+' spaces are decoded before the numbers are read.
    assertEquals("x-1_y-1_zoom-1", read("https://wms.example.com/wms?bbox=0%2C-20037508.34,+20037508.34,0&service=WMS"))
    assertTrue(TileCacheManager.isOverlayUrl(url))
    // Lacking service=WMS this URL should not match, though the read above matched with request
    // and crs absent and parameters reordered.
    assertFalse(TileCacheManager.isOverlayUrl("https://wms.example.com/wms?bbox=-20037508.34,0,0,20037508.34&request=GetMap"))
  }

  @Test
  fun wms4326EstimatesZoomInDegreesUnlessTheRequestCarriesOne() {
    TileCacheManager.setCacheBasePath(dir.path)
    TileCacheManager.registerOverlay("https://geo.example.com/wms?SERVICE=WMS&REQUEST=GetMap&LAYERS=b&BBOX={bbox}&SRS=EPSG:4326", "geo")
    save("geo", "x-0_y-1_zoom-1", "x-2_y-5_zoom-3")

    // A box 180 of 360 degrees wide gives zoom 1; the names are the slippy-map tiles of the centre
    // (-90, -42.525), so at zoom 3 x is floor(90 / 360 * 8) = 2 and the Mercator row is about
    // 5.04, giving y 5.
    val url = "https://geo.example.com/wms?SERVICE=WMS&REQUEST=GetMap&LAYERS=b&BBOX=-180,-85.05,0,0&SRS=EPSG:4326"
    assertEquals("x-0_y-1_zoom-1", read(url))
    assertEquals("x-2_y-5_zoom-3", read("$url&zoom=3"))
    // A zoom that is no number falls back to the estimate.
    assertEquals("x-0_y-1_zoom-1", read("$url&ZOOM=three"))
  }

  @Test
  fun lookupsMissWithoutBasePathOrWithABadBbox() {
    TileCacheManager.registerOverlay("https://tiles.example.com/{z}/{x}/{y}.png", "osm")
    TileCacheManager.registerOverlay("https://wms.example.com/wms?service=WMS&bbox={bbox}", "wms")
    save("osm", "x-3_y-5_zoom-4")
    save("wms", "x-0_y-0_zoom-1")
    // No base path has been set yet, so even a saved file misses.
    assertNull(read("https://tiles.example.com/4/3/5.png"))

    TileCacheManager.setCacheBasePath(dir.path)
    assertNull(read("https://wms.example.com/wms?service=WMS&bbox=-20037508.34,0,0"))
    assertNull(read("https://wms.example.com/wms?service=WMS&bbox=a,b,c,d"))
    assertNull(read("https://tiles.example.com/4/3/6.png"))
  }
}

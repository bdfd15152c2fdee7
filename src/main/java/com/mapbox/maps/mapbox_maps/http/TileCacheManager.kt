/*
 * Maps tile request URLs from registered overlays to tile files cached on disk. registerOverlay
 * turns each URL template into a regex, stored by overlay name in a concurrent map: a literal
 * prefix for WMS, capture groups for XYZ and WMTS templates. isOverlayUrl only tests a URL against
 * those patterns. getCachedTile needs setCacheBasePath to have been called first. It takes x, y
 * and zoom from the capture groups, or for WMS from the bbox center plus a zoom parameter or
 * estimate, then reads basePath/overlayName/x-_y-_zoom- and returns null on a miss.
 */
package com.mapbox.maps.mapbox_maps.http

import java.io.File
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object TileCacheManager {
  private const val TAG = "TileCacheManager"
  private const val TILE_FILE_FORMAT = "x-%d_y-%d_zoom-%d"
  private const val HALF_EARTH_WEB_MERCATOR_EXTENT = 20037508.34

  /**
   * Stays null until setCacheBasePath runs, and while it is null getCachedTile returns null
   * without looking at the URL.
   */
  private var cacheBasePath: String? = null

  fun setCacheBasePath(path: String) {
    cacheBasePath = path
  }

  fun getCacheBasePath(): String? {
    return cacheBasePath
  }

  data class OverlayConfig(
    val urlTemplate: String,
    val overlayName: String,
    val urlPattern: Regex,
    val isWms: Boolean
  )

  /**
   * Registering the same name again replaces its config. Lookups iterate the values and take the
   * first match, and the map does not define that order.
   */
  private val registeredOverlays = ConcurrentHashMap<String, OverlayConfig>()

  fun registerOverlay(urlTemplate: String, overlayName: String) {
    /**
     * WMS detection reads the raw template, while normalization runs before the pattern is built
     * so that {TileMatrix}, {TileRow} and {TileCol} become capture groups too.
     */
    val isWms = isWmsUrl(urlTemplate)
    val normalizedTemplate = normalizeWmtsPlaceholders(urlTemplate)
    val pattern = createPatternFromTemplate(normalizedTemplate, isWms)

    registeredOverlays[overlayName] = OverlayConfig(
      urlTemplate = normalizedTemplate,
      overlayName = overlayName,
      urlPattern = pattern,
      isWms = isWms
    )
  }

  fun unregisterOverlay(overlayName: String) {
    registeredOverlays.remove(overlayName)
  }

  fun clearRegisteredOverlays() {
    registeredOverlays.clear()
  }

  fun getCachedTile(url: String): ByteArray? {
    val basePath = cacheBasePath ?: return null
    val tileInfo = extractTileInfo(url) ?: return null
    val filePath = buildTilePath(basePath, tileInfo)
    return readTileFromFile(filePath)
  }

  /**
   * A WMS config matches only if the URL also names the WMS service. containsMatchIn lets the
   * pattern match anywhere inside a longer URL.
   */
  fun isOverlayUrl(url: String): Boolean {
    for (config in registeredOverlays.values) {
      if (config.isWms) {
        if (isWmsUrlMatch(url, config)) return true
      } else {
        if (config.urlPattern.containsMatchIn(url)) return true
      }
    }
    return false
  }

  private fun isWmsUrl(url: String): Boolean {
    val lowerUrl = url.lowercase()
    return lowerUrl.contains("service=wms") || lowerUrl.contains("service%3dwms")
  }

  private fun normalizeWmtsPlaceholders(url: String): String {
    return url
      .replace("{TileMatrix}", "{z}")
      .replace("{TileRow}", "{y}")
      .replace("{TileCol}", "{x}")
  }

  private fun createPatternFromTemplate(template: String, isWms: Boolean): Regex {
    if (isWms) {
      // WMS requests are matched on everything before the bounding box parameter
      val baseUrl = template.substringBefore("bbox=").substringBefore("BBOX=")
      val pattern = escapeForRegex(baseUrl)
      // Case is ignored here, so parameter names such as SERVICE or Service still match the
      // prefix.
      return Regex(pattern, RegexOption.IGNORE_CASE)
    }

    // Protect the placeholders from escaping, then turn them into capture groups
    val withPlaceholders = template
      .replace("{z}", "___Z_PLACEHOLDER___")
      .replace("{x}", "___X_PLACEHOLDER___")
      .replace("{y}", "___Y_PLACEHOLDER___")

    val escaped = escapeForRegex(withPlaceholders)

    val withGroups = escaped
      .replace("___Z_PLACEHOLDER___", "(\\d+)")
      .replace("___X_PLACEHOLDER___", "(\\d+)")
      .replace("___Y_PLACEHOLDER___", "(\\d+)")

    return Regex(withGroups)
  }

  private fun escapeForRegex(str: String): String {
    // Braces are escaped as well, so placeholders that were not replaced, such as {s}, match
    // literally.
    val specialChars = setOf('.', '+', '*', '?', '^', '$', '(', ')', '[', ']', '{', '}', '|', '\\')
    return buildString {
      for (c in str) {
        if (c in specialChars) {
          append('\\')
        }
        append(c)
      }
    }
  }

  private fun isWmsUrlMatch(url: String, config: OverlayConfig): Boolean {
    if (!isWmsUrl(url)) return false

    return config.urlPattern.containsMatchIn(url)
  }

  private fun extractTileInfo(url: String): TileInfo? {
    for (config in registeredOverlays.values) {
      if (config.isWms) {
        val tileInfo = extractTileInfoFromWmsUrl(url, config)
        if (tileInfo != null) return tileInfo
      } else {
        val matchResult = config.urlPattern.find(url) ?: continue

        val groups = matchResult.groupValues
        // Index 0 holds the whole match, so a size of at least four means three capture groups.
        if (groups.size >= 4) {
          val template = config.urlTemplate

          // Capture groups appear in the order the placeholders occur in the template
          val placeholderPositions = listOf(
            "z" to findPlaceholderIndex(template, "{z}"),
            "x" to findPlaceholderIndex(template, "{x}"),
            "y" to findPlaceholderIndex(template, "{y}")
          ).sortedBy { it.second }

          val values = mutableMapOf<String, Int>()
          // For a template ".../{z}/{y}/{x}", the sort gives z, y, x, so group 1 is read as z,
          // group 2 as y and group 3 as x.
          placeholderPositions.forEachIndexed { index, (name, _) ->
            groups[index + 1].toIntOrNull()?.let { values[name] = it }
          }

          val x = values["x"]
          val y = values["y"]
          val z = values["z"]

          // A run of digits too long for Int makes toIntOrNull return null, and the loop then
          // moves on to the next overlay.
          if (x != null && y != null && z != null) {
            return TileInfo(x, y, z, config.overlayName)
          }
        }
      }
    }
    return null
  }

  private fun extractTileInfoFromWmsUrl(url: String, config: OverlayConfig): TileInfo? {
    if (!config.urlPattern.containsMatchIn(url)) return null

    val bbox = extractBboxFromUrl(url) ?: return null
    val zoom = extractZoomFromWmsUrl(url) ?: estimateZoomFromBbox(bbox, url)
    val tileCoords = bboxToTileCoordinates(bbox, zoom, url) ?: return null

    return TileInfo(tileCoords.first, tileCoords.second, zoom, config.overlayName)
  }

  // Halves the world width until a tile roughly fits the bounding box width. The world is 360
  // degrees wide for an EPSG:4326 URL, whose bbox is in degrees, and in meters otherwise.
  private fun estimateZoomFromBbox(bbox: List<Double>, url: String): Int {
    // The bbox holds minX, minY, maxX, maxY. For a 0.5-degree EPSG:4326 box the loop stops once
    // the tile width is no longer above 0.75: 360 is halved nine times to 0.703125, giving zoom 9,
    // and zoom never goes past 22.
    val bboxWidth = bbox[2] - bbox[0]
    val worldWidth = if (is4326(url)) 360.0 else HALF_EARTH_WEB_MERCATOR_EXTENT * 2

    var zoom = 0
    var tileWidth = worldWidth
    while (tileWidth > bboxWidth * 1.5 && zoom < 22) {
      zoom++
      tileWidth /= 2
    }
    return zoom
  }

  private fun extractBboxFromUrl(url: String): List<Double>? {
    val bboxRegex = Regex("[?&]bbox=([^&]+)", RegexOption.IGNORE_CASE)
    val match = bboxRegex.find(url) ?: return null
    // Decoding turns encoded commas (%2C) into real ones before the split.
    val bboxStr = URLDecoder.decode(match.groupValues[1], "UTF-8")
    val parts = bboxStr.split(",")
    if (parts.size != 4) return null
    return try {
      parts.map { it.trim().toDouble() }
    } catch (e: Exception) {
      null
    }
  }

  private fun bboxToTileCoordinates(bbox: List<Double>, zoom: Int, url: String): Pair<Int, Int>? {
    val minX = bbox[0]
    val minY = bbox[1]
    val maxX = bbox[2]
    val maxY = bbox[3]

    // The center of the box is used rather than a corner, so edges shared with neighboring tiles
    // don't decide which tile is picked.
    val centerX = (minX + maxX) / 2.0
    val centerY = (minY + maxY) / 2.0

    return if (is4326(url)) {
      lonLatToTile(centerX, centerY, zoom)
    } else {
      metersToTile(centerX, centerY, zoom)
    }
  }

  private fun is4326(url: String): Boolean {
    val lowerUrl = url.lowercase()
    return lowerUrl.contains("epsg:4326") || lowerUrl.contains("epsg%3a4326") ||
           lowerUrl.contains("crs=4326") || lowerUrl.contains("srs=4326")
  }

  private fun lonLatToTile(lon: Double, lat: Double, zoom: Int): Pair<Int, Int> {
    // n is the number of tiles per axis. coerceIn keeps edge values such as lon 180, which would
    // give x = n, inside 0 until n-1.
    val n = 1 shl zoom
    val x = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    val latRad = lat * PI / 180.0
    // This is the slippy-map Web Mercator row formula, where y grows toward the south. At lon 0,
    // lat 0, zoom 1 it gives x = floor(0.5 * 2) = 1 and y = 1.
    val y = floor((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    return Pair(x, y)
  }

  private fun metersToTile(meterX: Double, meterY: Double, zoom: Int): Pair<Int, Int> {
    // These lines invert spherical Mercator from meters to degrees, so meterX 20037508.34 gives
    // lon 180 and meterY 0 gives lat 0.
    val lon = meterX * 180.0 / HALF_EARTH_WEB_MERCATOR_EXTENT
    val lat = atan(exp(meterY * PI / HALF_EARTH_WEB_MERCATOR_EXTENT)) * 360.0 / PI - 90.0
    return lonLatToTile(lon, lat, zoom)
  }

  private fun findPlaceholderIndex(template: String, placeholder: String): Int {
    return template.indexOf(placeholder)
  }

  private fun buildTilePath(basePath: String, tileInfo: TileInfo): String {
    // For x=3, y=5, z=4 this gives "x-3_y-5_zoom-4" under basePath/overlayName/. Locale.ROOT keeps
    // the digits ASCII, as the files are named, in an Arabic or Persian default locale too.
    val fileName = String.format(Locale.ROOT, TILE_FILE_FORMAT, tileInfo.x, tileInfo.y, tileInfo.z)
    // The overlay name becomes a directory, so each overlay's tiles sit apart under the base path.
    return "$basePath/${tileInfo.overlayName}/$fileName"
  }

  private fun readTileFromFile(path: String): ByteArray? {
    val file = File(path)
    // A missing file is an ordinary cache miss, and a failed read is reported the same way, as
    // null.
    if (!file.exists()) {
      return null
    }

    return try {
      file.readBytes()
    } catch (e: Exception) {
      null
    }
  }

  private data class TileInfo(
    val x: Int,
    val y: Int,
    val z: Int,
    val overlayName: String
  )

  // A zoom the request carries wins over the estimate; a missing or non-numeric one gives null.
  private fun extractZoomFromWmsUrl(url: String): Int? {
    val zoomRegex = Regex("[?&]zoom=([^&]+)", RegexOption.IGNORE_CASE)
    return zoomRegex.find(url)?.groupValues?.get(1)?.toIntOrNull()
  }
}

// Does the host's part: sends method calls to the handler as the Dart side would, and asks for tile
// request URLs as the map's HTTP layer would, one line of standard input each.
package example

import com.mapbox.maps.mapbox_maps.TileCacheMethodHandler
import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun main() {
  val handler = TileCacheMethodHandler()
  // Reads standard input until readLine returns null at its end; each line is either a channel
  // call or a tile URL.
  generateSequence(::readLine).forEach { line ->
    if (line.startsWith("tilecache#")) {
      val words = line.trim().split(Regex("\\s+"))
      // Words after the method name are key=value split at the first '=': "overlayName=osm" gives
      // osm, a word without '=' gives an empty value, and a repeated key keeps the last one.
      val arguments = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
      val key = words[0]
      handler.onMethodCall(MethodCall(key, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) = println("$key: ok")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          println("$key: error $errorCode $errorMessage")
        override fun notImplemented() = println("$key: not implemented")
      })
    } else {
      // Other lines, untrimmed, are looked up as tile URLs.
      val tile = TileCacheManager.getCachedTile(line)
      println("$line: overlay=${TileCacheManager.isOverlayUrl(line)}, " + (tile?.let { "${it.size} bytes" } ?: "miss"))
    }
  }
}

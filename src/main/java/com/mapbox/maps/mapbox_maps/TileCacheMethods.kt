/*
 * Names four tile cache operations, each paired with a "tilecache#"-prefixed string key.
 */
package com.mapbox.maps.mapbox_maps

enum class TileCacheMethods(val key: String) {
    SET_CACHE_BASE_PATH("tilecache#setCacheBasePath"),
    REGISTER_OVERLAY("tilecache#registerOverlay"),
    UNREGISTER_OVERLAY("tilecache#unregisterOverlay"),
    CLEAR_CACHE("tilecache#clearCache");
}

// Stand-in for MapLibre's native map renderer, which the JVM lacks: MapView stays a plain
// FrameLayout, and getMapAsync hands the code a map whose camera and annotation calls are kept.
package com.example.parkiti

import android.content.Context
import android.os.Bundle
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.OnMapReadyCallback
import org.maplibre.android.maps.Style
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup

@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @Implementation protected fun initialize(context: Context, options: MapLibreMapOptions) {}
    @Implementation protected fun onCreate(state: Bundle?) {}
    @Implementation protected fun onSaveInstanceState(state: Bundle) {}
    @Implementation protected fun onStart() {}
    @Implementation protected fun onResume() {}
    @Implementation protected fun onPause() {}
    @Implementation protected fun onStop() {}
    @Implementation protected fun onDestroy() {}
    @Implementation protected fun onLowMemory() {}
    @Implementation protected fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {}

    /**
     * Calls back at once, with a map built from null arguments, unlike MapLibre, which calls back
     * later once its map is ready.
     */
    @Implementation protected fun getMapAsync(callback: OnMapReadyCallback) {
        val constructor = MapLibreMap::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        lastMap = constructor.newInstance(*arrayOfNulls(constructor.parameterCount)) as MapLibreMap
        callback.onMapReady(lastMap!!)
    }

    companion object {
        /** The map handed out last. */
        var lastMap: MapLibreMap? = null
    }
}

@Implements(MapLibreMap::class)
class ShadowMapLibreMap {
    val cameraUpdates = mutableListOf<CameraUpdate>()
    val annotations = mutableListOf<Any>()

    @Implementation protected fun moveCamera(update: CameraUpdate) { cameraUpdates += update }
    @Implementation protected fun setStyle(builder: Style.Builder) {}
    /**
     * Gives null, unlike MapLibre, which returns the added Marker.
     */
    @Implementation protected fun addMarker(options: MarkerOptions): Marker? { annotations += options; return null }
    @Implementation protected fun addPolyline(options: PolylineOptions): Polyline? { annotations += options; return null }

    companion object {
        fun of(map: MapLibreMap): ShadowMapLibreMap = Shadow.extract(map)
    }
}

@Implements(MapLibre::class)
class ShadowMapLibre {
    companion object {
        /**
         * Gives null, unlike MapLibre, which returns its instance.
         */
        @JvmStatic @Implementation fun getInstance(context: Context): MapLibre? = null
    }
}

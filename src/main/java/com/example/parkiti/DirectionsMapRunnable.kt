/*
 * Holds a padding, map, center, bounds and activity so that running it later passes them, in that
 * order, to DirectionsActivity.runMapAction.
 */
package com.example.parkiti

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

// A tiny Runnable used by DirectionsActivity's map handling.
class DirectionsMapRunnable(
    val padding: Double,
    val map: MapLibreMap,
    val center: LatLng,
    val bounds: LatLngBounds,
    val activity: DirectionsActivity
) : Runnable {
    override fun run() {
        // Each run repeats this call with the same values.
        DirectionsActivity.runMapAction(padding, map, center, bounds, activity)
    }
}

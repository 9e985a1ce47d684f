/*
 * Checks DirectionsActivity as launched from a parking row's directions button. It verifies the
 * routes to the parking ranked by length, the camera and annotations on the map, and the messages
 * shown when the parking has no coordinates or the user no location fix. Each case fills
 * MainActivity with a single parking and an optional fix, captures the intent the button starts,
 * and builds DirectionsActivity from it. Map calls are observed through ShadowMapView and
 * ShadowMapLibreMap.
 */
package com.example.parkiti

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.example.parkiti.AppTestSupport.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectionsTest {
    private fun directionsFor(parking: MainActivity.ParkingPlace, user: Pair<Double, Double>?): DirectionsActivity {
        val main = AppTestSupport.start()
        // With a null pair no fix is applied, so the activity has no user position.
        user?.let { (lat, lng) -> main.applyLocation(android.location.Location("gps").apply { latitude = lat; longitude = lng }) }
        main.allParkings = listOf(parking)
        main.renderParkings()
        // The row of the only parking is child 1 of the list container.
        val row = main.findViewById<LinearLayout>(R.id.parkingListContainer).getChildAt(1) as LinearLayout
        (0 until row.childCount).map { row.getChildAt(it) }.first { it is TextView && it.text == main.getString(R.string.directions) }.performClick()
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(DirectionsActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheRankedRoutesToTheParkingAndFitsTheCamera() {
        val directions = directionsFor(MainActivity.ParkingPlace("api-1", "Marina", "Port", "10", "5", null, latitude = 33.60, longitude = -7.62), 33.57 to -7.59)
        val routes = directions.findViewById<LinearLayout>(R.id.alternativeRoutesContainer)
        idleUntil { routes.childCount > 0 && ShadowMapView.lastMap != null }
        val lengths = (0 until routes.childCount).map { (routes.getChildAt(it) as TextView).text.toString() }
        assertEquals(3, lengths.size)
        assertTrue(lengths.toString(), lengths[0].startsWith("Itinéraire 1 : 4,3 km"))
        // Lengths are parsed from labels such as "Itinéraire 1 : 4,3 km": text after ": " and
        // before " km", comma to dot, giving 4.3; the list must already be ascending.
        assertEquals(lengths.map { it.substringAfter(": ").substringBefore(" km").replace(',', '.').toDouble() }.sorted(),
            lengths.map { it.substringAfter(": ").substringBefore(" km").replace(',', '.').toDouble() })
        assertEquals("Marina", directions.findViewById<TextView>(R.id.nativeRouteParkingName).text.toString())
        val map = ShadowMapLibreMap.of(ShadowMapView.lastMap!!)
        idleUntil { map.cameraUpdates.isNotEmpty() }
        // A single bounds update shows the camera is fitted once to the route area.
        assertEquals("CameraBoundsUpdate", map.cameraUpdates.single().javaClass.simpleName)
        assertEquals(3, map.annotations.size)
    }

    @Test
    fun saysWhenTheParkingHasNoPositionOrTheUserNoFix() {
        val noPosition = directionsFor(MainActivity.ParkingPlace("api-2", "Sans GPS", "", "10", "5", null), 33.57 to -7.59)
        assertEquals(noPosition.getString(R.string.route_unavailable), noPosition.findViewById<TextView>(R.id.nativeRouteStatus).text.toString())
        val noFix = directionsFor(MainActivity.ParkingPlace("api-3", "Loin", "", "10", "5", null, latitude = 33.6, longitude = -7.6), null)
        assertEquals(noFix.getString(R.string.enable_location_for_route), noFix.findViewById<TextView>(R.id.nativeRouteStatus).text.toString())
    }
}

/*
 * Shows driving routes between two positions passed as intent extras. onCreate reads the parking
 * and user coordinates and fetches alternative routes from the routing service on the IO
 * dispatcher. It then sorts them, lists each one as a text row and draws the first on the map,
 * together with both markers. Each activity lifecycle callback forwards to the MapView, so
 * mapView.onCreate has to run in onCreate before the map is used. The companion's runMapAction
 * moves the camera either to the bounds or to a single point.
 */
package com.example.parkiti

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/** Driving routes from the user's position to one parking, on the map. */
class DirectionsActivity : AppCompatActivity() {

    /** One route of the routing service: length, driving time and its points. */
    data class RoadRoute(val distanceMeters: Double, val durationSeconds: Double, val points: List<LatLng>)

    private lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before setContentView inflates the layout's MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_directions)
        UiLocalization.attach(findViewById(R.id.directionsRoot))
        mapView = findViewById(R.id.parkyMapView)
        // The MapView needs its own onCreate, with the saved state, before getMapAsync is called
        // at the end of the route loading.
        mapView.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.buttonCloseDirections).setOnClickListener { finish() }
        val status = findViewById<TextView>(R.id.nativeRouteStatus)
        findViewById<TextView>(R.id.nativeRouteParkingName).text = intent.getStringExtra("parking_name")
        val parking = position("parking")
        val user = position("user")
        // The parking is checked first, so when both positions are missing the screen reports the
        // route as unavailable rather than asking for location.
        if (parking == null) {
            status.setText(R.string.route_unavailable)
            return
        }
        if (user == null) {
            status.setText(R.string.enable_location_for_route)
            return
        }
        status.setText(R.string.route_calculating)
        // lifecycleScope runs on the main thread and is cancelled with the activity, so the status
        // updates after withContext touch views safely and stop once the screen is gone.
        lifecycleScope.launch {
            val routes = try {
                // Only the download and parsing run on IO; the sort runs back on the main thread,
                // with driving time in seconds as the key handed to the ranking comparator.
                withContext(Dispatchers.IO) { fetchRoutes(user, parking) }
                    .sortedWith(RankRoutesThenByComparator(compareBy { it.durationSeconds }))
            } catch (e: Exception) {
                status.setText(R.string.route_error)
                return@launch
            }
            if (routes.isEmpty()) {
                status.setText(R.string.route_error)
                return@launch
            }
            showRoutes(routes)
            status.text = "${routes.size} itinéraire(s) vers ${intent.getStringExtra("parking_name")}"
            // Only the first route after sorting is drawn; the others appear only as text rows.
            mapView.getMapAsync { map -> showOnMap(map, user, parking, routes.first()) }
        }
    }

    private fun position(prefix: String): LatLng? {
        // Both extras must exist, because getDoubleExtra would otherwise return 0.0 and place a
        // real point at latitude 0, longitude 0.
        if (!intent.hasExtra("${prefix}_latitude") || !intent.hasExtra("${prefix}_longitude")) return null
        return LatLng(intent.getDoubleExtra("${prefix}_latitude", 0.0), intent.getDoubleExtra("${prefix}_longitude", 0.0))
    }

    /** Routes as the routing service gives them (coordinates are longitude, latitude). */
    private fun fetchRoutes(from: LatLng, to: LatLng): List<RoadRoute> {
        // The base URL must end with "/", because "route/v1/..." is appended to it directly.
        val base = System.getProperty("parkiti.routing.url") ?: ROUTING_URL
        // Locale.US keeps dots as decimal separators, and %f prints six decimals, so longitude
        // -7.6 with latitude 33.5 becomes "-7.600000,33.500000".
        val url = String.format(
            Locale.US, "%sroute/v1/driving/%f,%f;%f,%f?alternatives=true&overview=full&geometries=geojson",
            base, from.longitude, from.latitude, to.longitude, to.latitude
        )
        // Gson reads untyped JSON into maps and lists, and it turns every JSON number into a
        // Double, which is why the values are read through Number.
        val reply = Gson().fromJson(URL(url).readText(), Map::class.java)
        // A reply without "routes" gives an empty list, which onCreate reports as a route error.
        return (reply["routes"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { route ->
            val coordinates = ((route["geometry"] as? Map<*, *>)?.get("coordinates") as? List<*>).orEmpty()
            // Each GeoJSON point is [longitude, latitude], so it is swapped into LatLng(latitude,
            // longitude). A missing duration becomes 0.0, but a missing distance throws.
            RoadRoute(
                distanceMeters = (route["distance"] as Number).toDouble(),
                durationSeconds = (route["duration"] as? Number)?.toDouble() ?: 0.0,
                points = coordinates.filterIsInstance<List<*>>().map { LatLng((it[1] as Number).toDouble(), (it[0] as Number).toDouble()) }
            )
        }
    }

    private fun showRoutes(routes: List<RoadRoute>) {
        val container = findViewById<LinearLayout>(R.id.alternativeRoutesContainer)
        container.removeAllViews()
        routes.forEachIndexed { index, route ->
            container.addView(TextView(this).apply {
                // Locale.FRANCE uses a decimal comma. 12345 m and 1530 s give "Itinéraire 1 : 12,3
                // km · 26 min", since 25.5 minutes rounds to 26.
                text = String.format(
                    Locale.FRANCE, "Itinéraire %d : %.1f km · %d min",
                    index + 1, route.distanceMeters / 1000, Math.round(route.durationSeconds / 60)
                )
                setPadding(0, 8, 0, 8)
            })
        }
    }

    private fun showOnMap(map: MapLibreMap, user: LatLng, parking: LatLng, best: RoadRoute) {
        // The map style is the JSON kept in a raw resource, read in full as text.
        map.setStyle(Style.Builder().fromJson(resources.openRawResource(R.raw.parkiti_map_style).bufferedReader().readText()))
        map.addMarker(MarkerOptions().position(user).title("Vous"))
        map.addMarker(MarkerOptions().position(parking).title(intent.getStringExtra("parking_name")))
        // A polyline needs at least two points, so a route with fewer draws only the markers.
        if (best.points.size > 1) map.addPolyline(PolylineOptions().addAll(best.points).color(getColor(R.color.parkiti_primary)).width(5f))
        // The list always holds the user and the parking, so the bounds have at least two points
        // even when the route is empty.
        val bounds = LatLngBounds.Builder().includes(best.points + listOf(user, parking)).build()
        // The camera move is posted to run after the view's current pass, with 96 as the padding.
        mapView.post(DirectionsMapRunnable(96.0, map, parking, bounds, this))
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    companion object {
        /** The routing service; the JVM system property parkiti.routing.url replaces it. */
        const val ROUTING_URL = "https://routing.parking-backend.example/"

        /** Fits the camera to the bounds with the padding, or centres it when they are one point. */
        @JvmStatic
        fun runMapAction(padding: Double, map: MapLibreMap, center: LatLng, bounds: LatLngBounds, activity: DirectionsActivity) {
            // A posted action can arrive after finish(); the map is then left alone.
            if (activity.isFinishing) return
            // The span is zero when every point coincides, for example when the user stands at the
            // parking and the route is empty. The camera then centres at zoom 16 instead of
            // fitting bounds that have no size.
            if (bounds.latitudeSpan == 0.0 && bounds.longitudeSpan == 0.0) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16.0))
            } else {
                // A padding of 96.0 becomes 96 pixels around the bounds.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding.toInt()))
            }
        }
    }
}

/*
 * Exercises MainActivity's driver side against the local backend. It covers the parking list with
 * distance, price and free places, the nearest and cheapest filters and search, and booking now or
 * for later through the payment panel. It also covers the QR ticket and notification, the
 * reservations tab, and the comparators behind the sorting. Most tests name their parkings with a
 * prefix made unique by nanoTime and search for it, so parkings that other tests left on the same
 * backend stay out of the list. driverNear supplies a fixed GPS position, so distances are known.
 */
package com.example.parkiti

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.widget.LinearLayout
import android.widget.TextView
import com.example.parkiti.AppTestSupport.click
import com.example.parkiti.AppTestSupport.idleUntil
import com.example.parkiti.AppTestSupport.latestDialog
import com.example.parkiti.AppTestSupport.shown
import com.example.parkiti.AppTestSupport.text
import com.example.parkiti.AppTestSupport.toastAfter
import com.example.parkiti.AppTestSupport.type
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverTest {
    /**
     * Parking rows are the LinearLayout children; other children of the container are skipped.
     */
    private fun MainActivity.rows(): List<LinearLayout> {
        val container = findViewById<LinearLayout>(R.id.parkingListContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<LinearLayout>()
    }

    /**
     * MaterialButtons are TextViews too, so they are filtered out here and looked up with
     * button().
     */
    private fun LinearLayout.texts() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<TextView>()
        .filter { it !is MaterialButton }.map { it.text.toString() }

    private fun LinearLayout.button(label: String) =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<MaterialButton>().first { it.text == label }

    /** A driver signed in with a location fix at Casablanca's centre, the list searched for the prefix. */
    private fun driverNear(prefix: String): MainActivity {
        // The permission is granted before sign-in so the activity can read the location once it
        // is running.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = AppTestSupport.signIn("driver")
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The nearest filter is chosen before the fix arrives, and the simulated fix then gives
        // each parking its distance.
        activity.click(R.id.filterNearest)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5731; longitude = -7.5898 })
        // Searching the prefix limits the list to this test's parkings; the helper returns once a
        // row is shown.
        activity.type(R.id.editParkingSearch, prefix)
        idleUntil { activity.rows().isNotEmpty() }
        return activity
    }

    /**
     * The id doubles as the name; a negative distance stands for an unknown one in the
     * comparators.
     */
    private fun place(id: String, distance: Double, fee: String?) = ParkingPlace(id, id, "", "10", fee, null, distanceMeters = distance)

    @Test
    fun listsServerParkingsNearestFirstWithPriceAndPlacesAndFiltersThem() {
        val prefix = "Liste${System.nanoTime()}"
        AppTestSupport.parking("$prefix Far", 5.0, 33.60, -7.60, total = 30, available = 12)
        // Near lies about 100 m from the fix and Far about 3 km; Free has no position and a price
        // of 0.
        AppTestSupport.parking("$prefix Near", 12.0, 33.5740, -7.5900)
        AppTestSupport.parking("$prefix Free", 0.0, null, null)
        val activity = driverNear(prefix)
        idleUntil { activity.rows().size == 3 }
        assertEquals("3 parkings trouvés", activity.text(R.id.textParkingResultsTitle))
        // Nearest first puts Near, then Far, then the parking without a position.
        val (near, far, free) = activity.rows().map { it.texts() }
        assertEquals("$prefix Near", near[0])
        assertTrue(near.toString(), near.contains("Tarif : 12 DH / h") && near.any { it.endsWith(" m") })
        assertTrue(far.toString(), far.contains("12 places restantes") && far.any { it.endsWith(" km") })
        assertTrue(free.toString(), free.contains("Gratuit") && free.contains("Distance indisponible"))
        activity.click(R.id.filterCheapest)
        // Cheapest first orders by price 0, 5 and 12.
        assertEquals(listOf("Free", "Far", "Near"), activity.rows().map { it.texts()[0].removePrefix("$prefix ") })
        activity.type(R.id.editParkingSearch, "$prefix Nowhere")
        assertEquals(activity.getString(R.string.parking_search_no_results, "$prefix Nowhere"), activity.text(R.id.textParkingResultsMessage))
    }

    @Test
    fun reservesAParkingAndShowsItsQrTicketAndNotification() {
        val prefix = "Ticket${System.nanoTime()}"
        AppTestSupport.parking("$prefix Centre", 8.0, 33.574, -7.59)
        val activity = driverNear(prefix)
        // "Réserver" opens the payment panel for that parking.
        activity.rows().single().button("Réserver").performClick()
        assertTrue(activity.shown(R.id.paymentPanel))
        activity.click(R.id.buttonConfirmPayment)
        // Confirming without a duration is refused with a field error.
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.bookingDurationInputLayout).error)
        activity.type(R.id.editBookingDuration, "2")
        assertEquals("Réservation réussie", toastAfter { activity.click(R.id.buttonConfirmPayment) })
        assertTrue(activity.shown(R.id.ticketPanel))
        val reservation = kotlinx.coroutines.runBlocking {
            ParkitiApiClient.service.getMyReservations("Bearer " + AppTestSupport.preferences().getString("api_token", "")).data.single()
        }
        // The reply to the POST lacks the reservation: the ticket is the one looked up afterwards.
        assertEquals("Ticket n° ${activity.reservationValue(reservation, "id")}", activity.text(R.id.textTicketNumber))
        // The QR's description carries the same reservation id as the ticket number.
        assertEquals("PARKITI-${activity.reservationValue(reservation, "id")}", activity.findViewById<android.view.View>(R.id.imageTicketQr).contentDescription)
        // 8 DH per hour for 2 hours gives 16.
        assertEquals("Montant : 16 DH", activity.text(R.id.textTicketAmount))
        // The first notification describes this reservation.
        activity.click(R.id.buttonNotifications)
        assertEquals("Réservation confirmée\nVotre place à $prefix Centre est réservée. Le ticket QR est prêt.",
            latestDialog().listView.adapter.getItem(0))
    }

    @Test
    fun listsMyReservations() {
        val prefix = "Mine${System.nanoTime()}"
        val id = AppTestSupport.parking("$prefix A", 4.0, 33.574, -7.59)
        val activity = driverNear(prefix)
        kotlinx.coroutines.runBlocking {
            // The reservation is created after the list has loaded, so the tab itself must fetch
            // it from the server.
            createReservation(AppTestSupport.preferences().getString("api_token", "")!!, mapOf("parking_id" to id, "duration_hours" to 1))
        }
        activity.click(R.id.buttonDriverReservationsTab)
        idleUntil { activity.text(R.id.textReservationsState) == "1 réservation(s)" }
        assertTrue(activity.shown(R.id.driverReservationsPanel))
        assertTrue(activity.findViewById<LinearLayout>(R.id.reservationsList).getChildAt(0).let { (it as TextView).text.startsWith("$prefix A") })
        // serverReservationParkingIds holds plain server ids as strings, without the "api-"
        // prefix.
        assertEquals(setOf(id.toString()), activity.serverReservationParkingIds)
    }

    @Test
    fun sortsUnknownDistancesAndFeesLast() {
        val activity = AppTestSupport.start()
        // Distances are -1, 900, 100 and 400 m; fees are "5", null, "no" and "5".
        val places = listOf(place("unknown", -1.0, "5"), place("far", 900.0, null), place("near", 100.0, "no"), place("mid", 400.0, "5"))
        // A negative distance sorts after every known one: 100, 400, 900, then -1.
        assertEquals(listOf("near", "mid", "far", "unknown"), places.sortedWith(DistanceComparator()).map { it.id })
        // The comparator handed to FeeThenComparator always returns 0.
        val byFee = places.sortedWith(FallbackDistanceComparator(FeeThenComparator({ _, _ -> 0 }, activity)))
        // The null fee goes last; mid and unknown share fee "5" and fall back to distance, so 400
        // m comes before -1.
        assertEquals(listOf("near", "mid", "unknown", "far"), byFee.map { it.id })
    }

    @Test
    fun sendsAScheduledBookingWithItsDateAndTime() {
        val prefix = "Later${System.nanoTime()}"
        val id = AppTestSupport.parking("$prefix B", 6.0, 33.574, -7.59)
        val activity = driverNear(prefix)
        // Only hour and minute are set, so seconds and milliseconds keep the current clock's
        // values.
        val arrival = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30) }
        activity.openPayment(activity.allParkings.first { it.id == "api-$id" }, arrival)
        activity.type(R.id.editBookingDuration, "3")
        assertEquals("Réservation préprogrammée", toastAfter { activity.click(R.id.buttonConfirmPayment) })
        val reservation = kotlinx.coroutines.runBlocking {
            ParkitiApiClient.service.getMyReservations("Bearer " + AppTestSupport.preferences().getString("api_token", "")).data.single()
        }
        assertEquals("advance", reservation["booking_type"])
        // The expected time is the arrival truncated to the minute and written in GMT:
        // 09:30:42.123 becomes 09:30:00.
        assertEquals(activity.gmtDateFormat("yyyy-MM-dd HH:mm:ss").format(arrival.time.let { java.util.Date(it.time / 60_000 * 60_000) }), reservation["scheduled_at"])
        assertEquals("cash", reservation["payment_method"])
        assertNotNull(reservation["expires_at"])
    }

    @Test
    fun showsTheServersMessageWhenAReservationIsRefused() {
        val prefix = "Full${System.nanoTime()}"
        // No free places, so the backend refuses any reservation.
        AppTestSupport.parking("$prefix C", 6.0, 33.574, -7.59, total = 5, available = 0)
        val activity = driverNear(prefix)
        activity.rows().single().button("Réserver").performClick()
        activity.type(R.id.editBookingDuration, "1")
        assertEquals("Ce parking est complet ou fermé", toastAfter { activity.click(R.id.buttonConfirmPayment) })
        // After the refusal the confirm button is enabled again for another attempt.
        assertTrue(activity.findViewById<android.view.View>(R.id.buttonConfirmPayment).isEnabled)
    }
}

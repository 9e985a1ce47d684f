/*
 * Drives the guardian side of the app under Robolectric against the API behind
 * ParkitiApiClient.service. Each test creates its own guardian parking through that API, signs in
 * through the UI, acts on views, then checks both the screen and the server's copy of the parking.
 * Toasts, view texts and the locally saved guardian parkings are the results read on the app side,
 * and getParkings is the server side. Parking names get a System.nanoTime suffix and are later
 * matched by name or by id. Some tests switch between guardian and driver sessions to see a
 * guardian's change from a driver's screen.
 */
package com.example.parkiti

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import com.example.parkiti.AppTestSupport.all
import com.example.parkiti.AppTestSupport.click
import com.example.parkiti.AppTestSupport.idleUntil
import com.example.parkiti.AppTestSupport.shown
import com.example.parkiti.AppTestSupport.text
import com.example.parkiti.AppTestSupport.toastAfter
import com.example.parkiti.AppTestSupport.type
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    /**
     * This is a getter, so every use reads ParkitiApiClient.service afresh rather than a value
     * kept when the test class was built.
     */
    private val api get() = ParkitiApiClient.service

    /** A guardian with one server parking, signed in; the parking's id and the guardian's credentials. */
    private fun guardianWithParking(total: Int = 10): Triple<MainActivity, Int, Pair<String, String>> {
        val credentials = AppTestSupport.account("guardian")
        // The credentials pair becomes a two-item list: the first item is sent as the email and
        // the second as the password. The !! fails the test when the login reply carries no token.
        val token = runBlocking { api.login(credentials.toList().let { mapOf("email" to it[0], "password" to it[1]) }).resolvedToken()!! }
        // The parking is created with a 12.0 DH hourly price and the given capacity, 10 by
        // default. The display assertions "12 DH / h" and "10 / 10" rely on these values.
        val id = AppTestSupport.parking("Gardé${System.nanoTime()}", 12.0, 33.57, -7.59, total = total, token = token)
        val activity = AppTestSupport.signIn("guardian", credentials)
        // Waits until the label shows a name with the test's prefix, so that later reads happen
        // after the new parking is on screen.
        idleUntil { activity.text(R.id.textGuardianParkingLabel).startsWith("Gardé") }
        return Triple(activity, id, credentials)
    }

    /**
     * single throws unless exactly one server parking has this id, so a missing or duplicated id
     * fails the test at this point.
     */
    private fun serverParking(id: Int) = runBlocking { api.getParkings().data.single { it.id == id } }

    @Test
    fun listsMyParkingsSelectsOneAndFillsTheFormToEditIt() {
        // Server parkings are kept locally under "api-" followed by the server id, as the
        // saved-parkings assertion shows.
        val (activity, id) = guardianWithParking()
        val list = activity.findViewById<LinearLayout>(R.id.guardianParkingList)
        assertEquals(1, list.childCount)
        assertEquals("12 DH / h", activity.text(R.id.textGuardianPrice))
        assertEquals("10 / 10", activity.text(R.id.textAvailablePlaces))
        assertEquals(listOf("api-$id"), activity.loadSavedGuardianParkings().map { it.id })
        ((list.getChildAt(0) as LinearLayout).getChildAt(1) as MaterialButton).performClick()
        assertTrue(activity.shown(R.id.parkingFormPanel))
        assertEquals(activity.text(R.id.textGuardianParkingLabel), activity.text(R.id.editParkingName))
        assertEquals("12", activity.text(R.id.editParkingPrice))
    }

    @Test
    fun addsAParkingWithPhotosAndPositionAfterRefusingMissingFields() {
        val (activity, _) = guardianWithParking()
        // The save is refused twice. First, with an empty form, for the missing name. Then, once
        // name, capacity and price are typed, for the missing GPS position. So the name check
        // comes before the position check.
        activity.click(R.id.buttonAddParking)
        assertEquals("Saisissez le nom du parking", toastAfter { activity.click(R.id.buttonSaveParking) })
        activity.type(R.id.editParkingName, "Nouveau")
        activity.type(R.id.editParkingCapacity, "40")
        activity.type(R.id.editParkingPrice, "6")
        assertEquals("Définissez la position GPS du parking", toastAfter { activity.click(R.id.buttonSaveParking) })
        val uris = (1..2).map { Uri.parse("content://photos/$it") }
        // Robolectric's content resolver returns these bytes when the app opens each URI, serving
        // as the photo contents.
        uris.forEach { shadowOf(activity.contentResolver).registerInputStream(it, ByteArrayInputStream(byteArrayOf(1, 2, it.hashCode().toByte()))) }
        activity.click(R.id.buttonPickParkingPhotos)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Both photos come back in one result through ClipData: the first as the clip's initial
        // item, the second added after it.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        assertEquals("2 photo(s) ajoutée(s)", toastAfter { shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked) })
        // The permission is granted and the GPS provider enabled before the button is pressed. The
        // location is simulated only after the click, and the test then waits for the coordinates
        // text to change.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity.click(R.id.buttonUseCurrentLocation)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5; longitude = -7.6 })
        idleUntil { activity.text(R.id.textParkingCoordinates).startsWith("GPS") }
        // Coordinates are shown with five decimals, so 33.5 and -7.6 read as 33.50000 and
        // -7.60000.
        assertEquals("GPS : 33.50000, -7.60000", activity.text(R.id.textParkingCoordinates))
        assertEquals("Parking synchronisé avec Parkiti", toastAfter { activity.click(R.id.buttonSaveParking) })
        val saved = activity.loadSavedGuardianParkings().single { it.name == "Nouveau" }
        // Removing the "api-" prefix gives back the numeric server id that serverParking looks up.
        val server = serverParking(saved.id.removePrefix("api-").toInt())
        assertEquals(40, server.total)
        // photos is read as a JSON array; a size of 2 shows that both picked images reached the
        // server.
        assertEquals(2, server.photos!!.asJsonArray.size())
        assertEquals(33.5, server.latitude!!, 0.0)
    }

    @Test
    fun updatesPlacesAndTheDaysFiguresAndSendsThem() {
        val (activity, id) = guardianWithParking()
        // Expected count: 10 places, minus one for the decrease, minus two entries, plus one exit,
        // gives "8 / 10". Revenue of 24 DH matches two entries at the parking's 12 DH hourly
        // price.
        activity.click(R.id.buttonDecreasePlaces)
        activity.click(R.id.buttonVehicleEntry)
        activity.click(R.id.buttonVehicleEntry)
        activity.click(R.id.buttonVehicleExit)
        assertEquals("8 / 10", activity.text(R.id.textAvailablePlaces))
        assertEquals("Entrées : 2", activity.text(R.id.textGuardEntriesToday))
        assertEquals("Sorties : 1", activity.text(R.id.textGuardExitsToday))
        assertEquals("Revenus : 24 DH", activity.text(R.id.textGuardRevenueToday))
        // The test polls until the server copy reports 8 before asserting it, since the screen
        // changes first.
        idleUntil { serverParking(id).available == 8 }
        assertEquals(8, serverParking(id).available)
    }

    @Test
    fun closingTheParkingShowsItClosedToDriversAndRefusesTheirReservationsUntilItReopens() {
        val (closing, id, credentials) = guardianWithParking()
        // The first pass closes the parking from the activity already signed in. The second pass
        // signs the guardian in again and reopens it. Each pass then checks that one state from a
        // driver's session.
        listOf(false, true).forEach { open ->
            val guardian = if (open) AppTestSupport.signIn("guardian", credentials) else closing
            idleUntil { guardian.allParkings.any { it.id == "api-$id" } }
            guardian.findViewById<SwitchMaterial>(R.id.switchParkingOpen).apply { isPressed = true; isChecked = open }
            // Waits until the server records "open" or "closed" before a driver looks at the
            // parking.
            idleUntil { serverParking(id).status == if (open) "open" else "closed" }
            val driver = AppTestSupport.signIn("driver")
            // The driver's search uses the exact server name of this parking.
            driver.type(R.id.editParkingSearch, serverParking(id).name)
            val row = driver.findViewById<LinearLayout>(R.id.parkingListContainer)
            // Polls until a "Réserver" button exists in the list, so the rows are built before
            // their texts are read.
            idleUntil { row.all().any { it is MaterialButton && it.text == "Réserver" } }
            val texts = row.all().filterIsInstance<TextView>()
            assertTrue(texts.any { it.text == if (open) "Ouvert" else "Fermé" })
            // The reserve button is expected to be enabled only while the parking is open.
            assertEquals(open, texts.single { it.text == "Réserver" }.isEnabled)
            driver.openPayment(driver.allParkings.single { it.id == "api-$id" })
            driver.type(R.id.editBookingDuration, "1")
            // For the closed pass, the expected toast is the refusal text that BackendStandIn
            // returns for a reservation on a parking that is not open or has no free places.
            assertEquals(if (open) "Réservation réussie" else "Ce parking est complet ou fermé",
                toastAfter { driver.click(R.id.buttonConfirmPayment) })
        }
    }

    @Test
    fun validatesADriversTicketQrOnceAndListsTheReservations() {
        // The parking is built here, not through guardianWithParking, because the driver has to
        // reserve before the guardian signs in.
        val guardian = AppTestSupport.account("guardian")
        val token = runBlocking { api.login(mapOf("email" to guardian.first, "password" to guardian.second)).resolvedToken()!! }
        val name = "Scan${System.nanoTime()}"
        val id = AppTestSupport.parking(name, 5.0, 33.57, -7.59, total = 10, token = token)
        val driver = AppTestSupport.signIn("driver")
        idleUntil { driver.allParkings.any { it.id == "api-$id" } }
        driver.openPayment(driver.allParkings.single { it.id == "api-$id" })
        driver.type(R.id.editBookingDuration, "1")
        // The reservation toast is not checked; the ticket screen is read next.
        toastAfter { driver.click(R.id.buttonConfirmPayment) }
        // The QR is taken as the bitmap of the ticket image, and the ticket number as the text
        // after "n° ".
        val qr = (driver.findViewById<android.widget.ImageView>(R.id.imageTicketQr).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        val ticket = driver.text(R.id.textTicketNumber).substringAfter("n° ")

        val activity = AppTestSupport.signIn("guardian", guardian)
        idleUntil { activity.text(R.id.textGuardianParkingLabel) == name }
        // Each scan clicks the scan button, hands the driver's QR bitmap to TicketCameraStandIn,
        // and returns the toast that follows.
        fun scan(): String? = toastAfter {
            activity.click(R.id.buttonScanTicket)
            TicketCameraStandIn.scan(activity, qr)
        }
        // The first scan records an entry, so available places go from 10 to 9. The second scan
        // finds the arrival already confirmed and leaves entries at 1.
        assertEquals("Ticket QR validé : entrée enregistrée", scan())
        assertEquals("9 / 10", activity.text(R.id.textAvailablePlaces))
        assertEquals("Cette entrée était déjà enregistrée", scan())
        assertEquals("Entrées : 1", activity.text(R.id.textGuardEntriesToday))
        // After a refresh, the state text is awaited until it counts one reservation. Its row must
        // show the ticket number and the server status "arrived".
        activity.click(R.id.buttonRefreshGuardianReservations)
        idleUntil { activity.text(R.id.textGuardianReservationsState) == "1 réservation(s)" }
        val row = activity.findViewById<LinearLayout>(R.id.guardianReservationsList).getChildAt(0) as TextView
        assertTrue(row.text.toString(), row.text.contains("Ticket n° $ticket") && row.text.contains("Statut : arrived"))
    }

    @Test
    fun selectionFallsBackOnCapacityAndTakesTheNewerCount() {
        val (activity, _) = guardianWithParking()
        // The selection handler is called directly with hand-made places rather than through the
        // list.
        val handler = activity.guardianSelectedParkingHandler!!
        val state = AppTestSupport.preferences()
        // A stored count of 7, updated at 1000 ms, meets source data updated at 500 ms: the stored
        // 7 is shown. At 2000 ms the source is newer, so its 50 is shown.
        state.edit().putInt("available_places_p1", 7).putLong("last_update_p1", 1_000L).commit()
        // The fourth argument "abc" is not a number, and the expected total is then 96. With "0"
        // instead, both figures are expected to be 1.
        handler(ParkingPlace("p1", "P1", "", "abc", "5", null, availableSpaces = 50, sourceUpdatedAtMs = 500L))
        assertEquals("7 / 96", activity.text(R.id.textAvailablePlaces))
        handler(ParkingPlace("p1", "P1", "", "abc", "5", null, availableSpaces = 50, sourceUpdatedAtMs = 2_000L))
        assertEquals("50 / 96", activity.text(R.id.textAvailablePlaces))
        handler(ParkingPlace("p1", "P1", "", "0", "5", null, availableSpaces = 50, sourceUpdatedAtMs = 2_000L))
        assertEquals("1 / 1", activity.text(R.id.textAvailablePlaces))
    }

    @Test
    fun capsPhotosAtSixAndRefusesToUpdateAParkingWithoutServerId() {
        val (activity, _) = guardianWithParking()
        // Six photos already fill the list, so a seventh pick is refused with the maximum message.
        val photos = kotlin.jvm.internal.Ref.ObjectRef<MutableList<String>>().apply { element = MutableList(6) { "data:image/png;base64,$it" } }
        val callback = GuardianPhotosPickerCallback(photos, kotlin.jvm.internal.Ref.IntRef(), activity, LinearLayout(activity), TextView(activity))
        assertEquals("Vous pouvez ajouter au maximum 6 photos", toastAfter { callback(listOf(Uri.parse("content://photos/7"))) })
        val local = ParkingPlace("local-1", "Local", "", "5", "3", null)
        // The id "local-1" lacks the "api-" prefix that server parkings carry. runCatching keeps
        // the thrown exception so its message can be compared.
        val refusal = runCatching { runBlocking { ParkingSaveAction(local, 5, 3.0, true, "token", activity)() } }.exceptionOrNull()
        assertEquals("Ce parking local n'a pas encore d'identifiant serveur", refusal?.message)
    }
}

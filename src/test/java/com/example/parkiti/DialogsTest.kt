/*
 * Covers dialogs opened from MainActivity's language button and from the parking list. These are
 * rating a reserved parking and reading its reviews, choosing the interface language, editing the
 * profile and phone, adding a car, and the quick-reservation flow that ends on the payment panel.
 * Parkings and reservations are created straight on the local backend through AppTestSupport, and
 * dialog widgets are found by their displayed text or by field order. A language choice persists
 * in AppCompatDelegate's application locales, so the @After hook empties them after every test.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.example.parkiti.AppTestSupport.click
import com.example.parkiti.AppTestSupport.idleUntil
import com.example.parkiti.AppTestSupport.inputs
import com.example.parkiti.AppTestSupport.latestDialog
import com.example.parkiti.AppTestSupport.shown
import com.example.parkiti.AppTestSupport.toastAfter
import com.example.parkiti.AppTestSupport.view
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Emptying the application locales keeps a chosen language from changing the strings that
     * later tests assert.
     */
    @After
    fun frenchAgain() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    /**
     * The TextInputLayout is the field's grandparent; the cast fails if a dialog nests its fields
     * differently.
     */
    private fun AlertDialog.layoutError(index: Int) = inputs()[index].parent.parent.let { it as TextInputLayout }.error?.toString()

    /**
     * buttonLanguage opens a menu; the entry is picked by its text and the dialog it opens is
     * returned.
     */
    private fun settings(activity: MainActivity, entry: String): AlertDialog {
        activity.click(R.id.buttonLanguage)
        latestDialog().view(entry).performClick()
        return latestDialog()
    }

    /** A driver signed in, with one reservation at a new parking, listed in my reservations. */
    private fun driverWithReservation(): Pair<MainActivity, Int> {
        // nanoTime in the name keeps this parking apart from the parkings of other tests on the
        // same backend.
        val parkingId = AppTestSupport.parking("Avis${System.nanoTime()}", 5.0, 33.5, -7.6)
        val activity = AppTestSupport.signIn("driver")
        // The reservation is made through the API with the token that the sign-in stored.
        runBlocking { createReservation(AppTestSupport.preferences().getString("api_token", "")!!, mapOf("parking_id" to parkingId, "duration_hours" to 1)) }
        // The list goes into throwaway views; the test only needs myReservations and allParkings,
        // which are filled when the load finishes.
        activity.loadMyReservations(TextView(activity), LinearLayout(activity))
        // Server parkings appear in allParkings under their server id prefixed with "api-".
        idleUntil { activity.myReservations.isNotEmpty() && activity.allParkings.any { it.id == "api-$parkingId" } }
        return activity to parkingId
    }

    @Test
    fun ratesAReservedParkingAndItsCardShowsTheReviews() {
        val (activity, parkingId) = driverWithReservation()
        val select = settings(activity, activity.getString(R.string.rate_parking))
        // Reservations are listed as "parking name · n° id", so the single reservation's label is
        // rebuilt that way to select it.
        select.view(activity.myReservations.single().let { "${it["parking_name"]} · n° ${activity.reservationValue(it, "id")}" }).performClick()
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val rate = latestDialog()
        // Confirming with no star chosen keeps the dialog open and shows the rating_choose prompt.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.rating_choose), rate.view(activity.getString(R.string.rating_choose)).let { (it as TextView).text })
        val stars = rate.window!!.decorView.let { root -> with(AppTestSupport) { root.all() } }.filter { it is TextView && it.text == "★" }
        // Index 3 is the fourth star, giving a rating of 4 and the very-good label.
        stars[3].performClick()
        assertTrue(rate.view(activity.getString(R.string.rating_very_good)).isShown)
        rate.inputs().single().setText("Propre et sûr")
        // The expected toast is rating_saved formatted with 4.0 and 1, after this parking's first
        // and only rating.
        assertEquals(activity.getString(R.string.rating_saved, 4.0, 1), toastAfter { rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        val parking = activity.allParkings.single { it.id == "api-$parkingId" }
        assertEquals(4.0, parking.rating!!, 0.0)
        // Reloading the parkings pulls the saved review into allParkings; fetchReviews then opens
        // the parking's card.
        activity.loadGuardianParkingsFromApi()
        idleUntil { activity.allParkings.single { it.id == "api-$parkingId" }.reviews.isNotEmpty() }
        activity.fetchReviews(activity.allParkings.single { it.id == "api-$parkingId" })
        val card = latestDialog()
        // The line joins four stars, the name "Test driver" that account("driver") registered, and
        // the comment.
        assertTrue(card.view("★★★★ Test driver Propre et sûr").isShown)
        // With a single review, the link to more reviews stays hidden.
        assertFalse(card.view("Voir plus d'avis").isShown)
    }

    @Test
    fun choosesTheLanguageThatUiLocalizationApplies() {
        val activity = AppTestSupport.start()
        activity.click(R.id.buttonLanguage)
        val dialog = latestDialog()
        dialog.view(activity.getString(R.string.language_english)).performClick()
        // The chosen entry stays shown until the choice is confirmed.
        assertTrue(dialog.view(activity.getString(R.string.language_english)).isShown)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The locales are applied after confirming, so they are awaited.
        idleUntil { !AppCompatDelegate.getApplicationLocales().isEmpty }
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Only a newly created activity is checked for the English strings.
        val fresh = AppTestSupport.start()
        assertEquals("Refresh", fresh.findViewById<TextView>(R.id.buttonRefreshReservations).text.toString())
    }

    @Test
    fun editsTheProfileAndPhoneRefusingInvalidValues() {
        val activity = AppTestSupport.signIn("driver")
        val profile = settings(activity, "Mon profil")
        // The profile dialog's fields put the e-mail at index 1 and the phone at index 2.
        profile.inputs()[1].setText("pas-un-email")
        profile.view("Enregistrer").performClick()
        // One save reports the e-mail and phone errors together.
        assertEquals("Email invalide", profile.layoutError(1))
        assertEquals("Téléphone invalide", profile.layoutError(2))
        profile.inputs()[1].setText("nouveau@test.ma")
        profile.inputs()[2].setText("0612345678")
        profile.view("Enregistrer").performClick()
        assertFalse(profile.isShowing)
        // Profile values are stored under keys suffixed with account_owner_key.
        val owner = AppTestSupport.preferences().getString("account_owner_key", "")
        assertEquals("nouveau@test.ma", AppTestSupport.preferences().getString("profile_email_$owner", null))

        val phone = settings(activity, "Téléphone")
        // The phone dialog is prefilled with the phone saved from the profile.
        assertEquals("0612345678", phone.inputs().single().text.toString())
        phone.inputs().single().setText("12")
        phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // This dialog puts the error on the EditText itself, not on an enclosing layout.
        assertEquals("Téléphone invalide", phone.inputs().single().error?.toString())
        // A number with a + country prefix is accepted and stored exactly as typed.
        phone.inputs().single().setText("+212700112233")
        assertEquals("Téléphone enregistré", toastAfter { phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals("+212700112233", AppTestSupport.preferences().getString("profile_phone_$owner", null))
    }

    @Test
    fun addsACarRefusingAnInvalidPlateThenSelectsIt() {
        val activity = AppTestSupport.signIn("driver")
        val cars = settings(activity, "Mes voitures")
        assertTrue(cars.view("Ajouter une voiture").isShown)
        // The header shows the car count, and its arrow flips as it collapses or expands the
        // section.
        cars.view("Mes voitures (0) ▴").performClick()
        assertFalse(cars.view("Ajouter une voiture").isShown)
        cars.view("Mes voitures (0) ▾").performClick()
        cars.view("Ajouter une voiture").performClick()
        val edit = latestDialog()
        val (plate, model, color) = edit.inputs()
        plate.setText("ABC")
        model.setText("Dacia Logan")
        color.setText("Gris")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Plaque invalide (ex. 12345-A-6)", edit.layoutError(0))
        // A lower-case plate passes and is stored in upper case.
        plate.setText("12345-a-6")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(edit.isShowing)
        // The new car becomes the selected one, stored as plate, model and colour.
        assertEquals(listOf("12345-A-6", "Dacia Logan", "Gris"), activity.savedCars()[activity.selectedCar()])
    }

    @Test
    fun quickReservationCarriesTheChosenParkingAndTimeToPayment() {
        val name = "Rapide${System.nanoTime()}"
        // 12 places with 4 of them free, so the chooser shows "4 places restantes".
        AppTestSupport.parking(name, 7.0, 33.5, -7.6, total = 12, available = 4)
        val activity = AppTestSupport.signIn("driver")
        val list = activity.findViewById<LinearLayout>(R.id.parkingListContainer)
        // The container's first child is a TextView that opens the parking chooser, not a parking
        // row.
        idleUntil { activity.allParkings.any { it.name == name } && list.childCount > 0 }
        (list.getChildAt(0) as TextView).performClick()
        val lots = latestDialog()
        // Continue stays disabled until a parking is chosen.
        assertFalse(lots.view("Continuer").isEnabled)
        lots.view(name).performClick()
        // A price of 7.0 is shown without decimals.
        assertTrue(lots.view("Tarif : 7 DH / h").isShown && lots.view("4 places restantes").isShown)
        // The choice is saved at once under quick_reserve_parking, as the server id with its
        // "api-" prefix.
        assertEquals("api-", AppTestSupport.preferences().getString("quick_reserve_parking", "")!!.take(4))
        lots.view("Continuer").performClick()
        val slots = latestDialog()
        // Time slots read HH:00; index 1 takes the second slot listed.
        val later = slots.window!!.decorView.let { with(AppTestSupport) { it.all() } }.filter { it is TextView && it.text.matches(Regex("\\d\\d:00")) }[1] as TextView
        later.performClick()
        assertTrue(slots.view("Arrivée prévue : ${later.text}").isShown)
        slots.view(activity.getString(R.string.pay)).performClick()
        assertTrue(activity.shown(R.id.paymentPanel))
        assertEquals(name, activity.findViewById<TextView>(R.id.textCashPaymentParkingName).text.toString())
        // Arriving at a chosen slot makes it a later booking, with the slot time at the end of the
        // summary.
        assertEquals(R.id.buttonBookingLater, activity.findViewById<MaterialButtonToggleGroup>(R.id.bookingTypeToggleGroup).checkedButtonId)
        assertTrue(activity.findViewById<TextView>(R.id.textPrebookingSummary).text.endsWith(later.text))
        assertNull(activity.findViewById<TextInputLayout>(R.id.bookingDurationInputLayout).error)
    }
}

/*
 * Builds the app's dialogs in code on MainActivity: language settings, profile, phone and car
 * editors, parking rating, a parking's reviews card and the two-step quick reservation.
 * Per-account values are kept in preferences under keys that end with the owner key, so each
 * signed-in account sees its own profile and cars. Selection state in the dialogs lives in Ref
 * holders, so a listener object and the dialog code that reads the choice share one value.
 * Listener classes pass their captured views and Refs on to MainActivity handlers. Some dialogs
 * hand off to the next one by dismissing themselves and opening another, as rating selection to
 * rating and lot to slot to payment.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Dialogs built in code: settings and language, profile, phone, cars, rating, reviews and quick
// reservation. Values that no endpoint keeps stay in the "parkiti_data" preferences.

internal fun MainActivity.ownerKey() = preferences.getString("account_owner_key", "").orEmpty()

/**
 * Stacks the views vertically in the order given; setPadding takes pixels, here 48 on each side,
 * 24 on top and 0 at the bottom.
 */
private fun MainActivity.column(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(48, 24, 48, 0)
    views.forEach { addView(it) }
}

/**
 * A plain clickable text row; the listener passed in decides what a choice does.
 */
private fun MainActivity.option(text: String, onClick: View.OnClickListener) = TextView(this).apply {
    this.text = text
    setPadding(16, 24, 16, 24)
    setTextColor(getColor(R.color.parkiti_text))
    setOnClickListener(onClick)
}

/**
 * The edit is placed inside its layout, so callers add the layout to the dialog and read the text
 * from the edit.
 */
private fun MainActivity.input(hint: String, value: String?): Pair<TextInputEditText, TextInputLayout> {
    val edit = TextInputEditText(this).apply { setText(value) }
    return edit to TextInputLayout(this).apply { this.hint = hint; addView(edit) }
}

fun MainActivity.saveProfileValue(key: String, value: String, accountOwnerKey: String = ownerKey()) {
    preferences.edit().putString("profile_${key}_$accountOwnerKey", value).apply()
    if (key == "name") preferences.edit().putString("account_name", value).apply()
}

/**
 * Defaults to null rather than empty, so callers can fall back with the elvis operator.
 */
private fun MainActivity.profileValue(key: String) = preferences.getString("profile_${key}_${ownerKey()}", null)

/** Cars by key: plate, model, colour. */
fun MainActivity.savedCars(): Map<String, List<String>> {
    // Cars are one JSON object mapping each car key to an array of strings; with no stored value
    // it parses "{}" and returns an empty map, while malformed JSON or a non-array entry makes
    // org.json throw.
    val json = JSONObject(preferences.getString("cars_${ownerKey()}", null) ?: "{}")
    return json.keys().asSequence().associateWith { key ->
        json.getJSONArray(key).let { array -> List(array.length()) { array.getString(it) } }
    }
}

fun MainActivity.saveCar(carKey: String, details: List<String>) {
    // put replaces an entry that has the same key, and the same edit marks that car as selected,
    // so saving always selects it.
    val json = JSONObject(preferences.getString("cars_${ownerKey()}", null) ?: "{}").put(carKey, org.json.JSONArray(details))
    preferences.edit().putString("cars_${ownerKey()}", json.toString()).putString("selected_car_${ownerKey()}", carKey).apply()
}

/**
 * Returns null when the stored key no longer names a saved car, so a stale selection never gets
 * highlighted.
 */
fun MainActivity.selectedCar(): String? = preferences.getString("selected_car_${ownerKey()}", null)?.takeIf { it in savedCars() }

/** Language, then the signed-in account's profile, phone and cars. */
fun MainActivity.showSettingsDialog() {
    // Ref holders let LanguageOptionClickListener write the choice that the positive button reads
    // later; with no application locale set, "fr" is used.
    val selected = Ref.ObjectRef<String>().apply { element = AppCompatDelegate.getApplicationLocales()[0]?.language ?: "fr" }
    // indexOfFirst gives -1 for a language missing from LANGUAGES; the coerce on the click below
    // turns that into the first row.
    val selectedIndex = Ref.IntRef().apply { element = MainActivity.LANGUAGES.indexOfFirst { it.first == selected.element } }
    val summary = TextView(this)
    val options = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    MainActivity.LANGUAGES.forEachIndexed { index, (_, name) ->
        options.addView(option(getString(name), LanguageOptionClickListener(selected, index, selectedIndex, options, summary, this)))
    }
    // Clicking the current row runs its listener once, so the selection and the summary are filled
    // in before the dialog appears.
    options.getChildAt(selectedIndex.element.coerceAtLeast(0)).performClick()
    val content = column(options, summary)
    // Profile, phone and car buttons are added only when an API token exists, and the rating
    // button only for the driver role.
    val signedIn = apiToken().isNotBlank()
    // lateinit lets the button lambdas refer to the dialog before it is assigned; they run only on
    // a click, after show has set it.
    lateinit var dialog: AlertDialog
    if (signedIn) {
        listOf("Mon profil" to { showEditProfileDialog() }, "Téléphone" to { showPhoneEditorDialog() }, "Mes voitures" to { showCarSelectionDialog() })
            .forEach { (label, open) -> content.addView(MaterialButton(this).apply { text = label; setOnClickListener { dialog.dismiss(); open() } }) }
        if (preferences.getString("account_role", null) == "driver") {
            content.addView(MaterialButton(this).apply { setText(R.string.rate_parking); setOnClickListener { dialog.dismiss(); showSelectReservationDialog() } })
        }
    }
    // Only the positive button applies the chosen locale; cancel leaves the current one unchanged.
    dialog = AlertDialog.Builder(this)
        .setTitle(R.string.choose_language)
        .setView(content)
        .setPositiveButton("Valider") { _, _ ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selected.element))
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

fun MainActivity.showEditProfileDialog() {
    // The name falls back to account_name when no profile name is saved.
    val (nameInput, nameLayout) = input("Nom complet", profileValue("name") ?: preferences.getString("account_name", ""))
    // The owner key is offered as the email only when it contains '@'.
    val (emailInput, emailLayout) = input("Email", profileValue("email") ?: ownerKey().takeIf { '@' in it })
    val (phoneInput, phoneLayout) = input("Téléphone", profileValue("phone"))
    val save = MaterialButton(this).apply { text = "Enregistrer" }
    val cancel = MaterialButton(this).apply { setText(R.string.cancel) }
    val dialog = AlertDialog.Builder(this).setTitle("Mon profil")
        .setView(column(nameLayout, emailLayout, phoneLayout, save, cancel)).create()
    // One listener handles both save and cancel and receives the owner key read now, when the
    // dialog opens.
    val listener = EditProfileClickListener(
        nameInput, emailInput, phoneInput, nameLayout, emailLayout, phoneLayout, save, cancel, this, ownerKey(), dialog
    )
    save.setOnClickListener(listener)
    cancel.setOnClickListener(listener)
    dialog.show()
}

fun MainActivity.showPhoneEditorDialog() {
    val phoneInput = TextInputEditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_PHONE }
    // The buttons get null listeners here because the button views exist only once the dialog is
    // shown; PhoneEditorShowListener receives the dialog and the current phone, or "" when none is
    // saved.
    val dialog = AlertDialog.Builder(this).setTitle("Téléphone").setView(column(phoneInput))
        .setPositiveButton("Enregistrer", null).setNegativeButton(R.string.cancel, null).create()
    dialog.setOnShowListener(
        PhoneEditorShowListener(dialog, Ref.IntRef(), this, "Téléphone", "06XXXXXXXX", profileValue("phone").orEmpty(), phoneInput)
    )
    dialog.show()
}

fun MainActivity.showCarSelectionDialog() {
    // The expanded flag is flipped by CarListToggleClickListener, which also receives the hidden
    // content panel.
    val expanded = Ref.BooleanRef()
    val title = TextView(this).apply { setTextColor(getColor(R.color.parkiti_text)); textSize = 18f }
    val carList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    lateinit var dialog: AlertDialog
    // Tapping a row saves that car again, which selects it, then reopens this dialog so the
    // highlight moves to the new choice.
    savedCars().forEach { (key, details) ->
        carList.addView(option(details.joinToString(" · ")) {
            saveCar(key, details)
            dialog.dismiss()
            showCarSelectionDialog()
        }.apply { if (key == selectedCar()) setTextColor(getColor(R.color.parkiti_primary)) })
    }
    val addCar = MaterialButton(this).apply {
        text = "Ajouter une voiture"
        // A new car key is "car-" followed by the current time in milliseconds.
        setOnClickListener { dialog.dismiss(); showEditCarDetailsDialog("car-${System.currentTimeMillis()}") }
    }
    // The list and the add button start hidden and unpadded; the title's toggle listener controls
    // them.
    val content = column(carList, addCar).apply { visibility = View.GONE; setPadding(0, 0, 0, 0) }
    // Confirm only closes the dialog, because a row tap has already saved the selection.
    val confirm = MaterialButton(this).apply { text = "Confirmer"; setOnClickListener { dialog.dismiss() } }
    val cancel = MaterialButton(this).apply { setText(R.string.cancel); setOnClickListener { dialog.dismiss() } }
    // No dialog title is set; the clickable title TextView serves as the header.
    dialog = AlertDialog.Builder(this).setView(column(title, content, confirm, cancel)).create()
    title.setOnClickListener(CarListToggleClickListener(expanded, title, content, this, title, carList, confirm, cancel))
    // Runs the toggle once before showing, so the title and panel start in the state the listener
    // sets.
    title.performClick()
    dialog.show()
}

fun MainActivity.showEditCarDetailsDialog(carKey: String) {
    val (plateInput, plateLayout) = input("Plaque (ex. 12345-A-6)", null)
    val (modelInput, modelLayout) = input("Modèle", null)
    val (colorInput, colorLayout) = input("Couleur", null)
    val dialog = AlertDialog.Builder(this).setTitle("Ma voiture").setView(column(plateLayout, modelLayout, colorLayout))
        .setPositiveButton("Enregistrer", null).setNegativeButton(R.string.cancel, null).create()
    dialog.setOnShowListener(
        EditCarDetailsShowListener(dialog, plateInput, modelInput, colorInput, plateLayout, modelLayout, colorLayout, this, carKey)
    )
    dialog.show()
}

fun MainActivity.showSelectReservationDialog() {
    // With no reservations a toast replaces the dialog.
    if (myReservations.isEmpty()) {
        Toast.makeText(this, "Aucune réservation à noter", Toast.LENGTH_SHORT).show()
        return
    }
    // -1 means no row is chosen; while selected stays null the positive button opens nothing.
    val selectedIndex = Ref.IntRef().apply { element = -1 }
    val selected = Ref.ObjectRef<Map<String, Any?>?>()
    val summary = TextView(this).apply { setText(R.string.rating_question) }
    val options = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    myReservations.forEachIndexed { index, reservation ->
        val name = reservationValue(reservation, "parking_name") ?: reservationParkingValue(reservation, "name") ?: "Parking"
        options.addView(option("$name · n° ${reservationValue(reservation, "id")}", ReservationOptionClickListener(selectedIndex, index, options, selected, summary, this)))
    }
    AlertDialog.Builder(this).setTitle(R.string.rate_parking_title).setView(column(options, summary))
        .setPositiveButton(R.string.rate_parking) { _, _ -> selected.element?.let { showRateDialog(it) } }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

fun MainActivity.showRateDialog(reservation: Map<String, Any?>) {
    val rating = Ref.IntRef()
    val label = TextView(this).apply { setText(R.string.rating_choose) }
    // Five stars; each listener below gets its value as index + 1, so 1 to 5.
    val stars = List(5) { TextView(this).apply { text = "★"; textSize = 32f; setPadding(8, 0, 8, 0) } }
    val activeColor = getColor(R.color.parkiti_warning)
    val inactiveColor = getColor(R.color.parkiti_line)
    stars.forEachIndexed { index, star ->
        star.setTextColor(inactiveColor)
        star.contentDescription = getString(R.string.rating_star_description, index + 1)
        // All star listeners share the rating Ref, where 0 means no star has been tapped yet.
        star.setOnClickListener(RatingStarClickListener(rating, index + 1, stars, label, this, activeColor, inactiveColor))
    }
    val row = LinearLayout(this).apply { gravity = Gravity.CENTER; stars.forEach { addView(it) } }
    val (comment, commentLayout) = input(getString(R.string.rating_comment_hint), null)
    val dialog = AlertDialog.Builder(this).setTitle(R.string.rating_question).setView(column(row, label, commentLayout))
        .setPositiveButton(R.string.send, null).setNegativeButton(R.string.cancel, null).create()
    // Replacing the positive button's listener after show keeps the dialog open; it closes only
    // after a successful send.
    dialog.setOnShowListener {
        // Without a chosen star, the prompt is shown again and nothing is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
            if (rating.element == 0) {
                label.setText(R.string.rating_choose)
                return@setOnClickListener
            }
            // The button stays disabled while the request runs and is enabled again only when it
            // fails.
            button.isEnabled = false
            // The parking id comes from parking_id or the nested parking id; a value that is not
            // an integer after normalizing becomes null.
            val parkingId = (reservationValue(reservation, "parking_id") ?: reservationParkingValue(reservation, "id"))
                ?.let { normalizeParkingId(it).toIntOrNull() }
            // The request runs on the IO dispatcher and the result is handled back in
            // lifecycleScope; runCatching turns any exception into a null response, which takes
            // the failure branch.
            lifecycleScope.launch {
                val response = runCatching {
                    withContext(Dispatchers.IO) {
                        submitRatingRequest(
                            apiToken(), parkingId,
                            reservationValue(reservation, "id").orEmpty(), rating.element, comment.text?.toString().orEmpty()
                        )
                    }
                }.getOrNull()
                val body = response?.body()
                if (response?.isSuccessful == true && body != null) {
                    // Missing fields fall back to the user's own vote: 3 stars with no body values
                    // gives 3.0 from 1 rating.
                    val average = (body["rating"] as? Number)?.toDouble() ?: rating.element.toDouble()
                    val count = (body["ratings_count"] as? Number)?.toInt() ?: 1
                    // Only the parking whose id is "api-" plus the numeric id gets the new average
                    // and count, then the list is redrawn.
                    allParkings = allParkings.map { if (it.id == "api-$parkingId") it.copy(rating = average, ratingsCount = count) else it }
                    renderParkings()
                    Toast.makeText(this@showRateDialog, getString(R.string.rating_saved, average, count), Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                } else {
                    button.isEnabled = true
                    // An error message from the error body is preferred; otherwise the offline
                    // text is shown.
                    label.text = extractApiErrorMessage(response?.errorBody()?.string()) ?: getString(R.string.rating_saved_offline)
                }
            }
        }
    }
    dialog.show()
}

/** A parking's card: its rating and the first reviews; the button shows the others. */
fun MainActivity.fetchReviews(place: ParkingPlace) {
    // Reviews come from the place itself with no request: at most 3 are listed, and the button
    // shows only with more, as 5 reviews give 3 rows and a visible button.
    val reviews = place.reviews
    val reviewList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    reviews.take(3).forEach { reviewList.addView(TextView(this).apply { text = it }) }
    val more = MaterialButton(this).apply { text = "Voir plus d'avis"; visibility = if (reviews.size > 3) View.VISIBLE else View.GONE }
    val card = MaterialCardView(this)
    // With no rating, a fixed text replaces the summary; a missing count is shown as 0.
    val summary = TextView(this).apply {
        text = place.rating?.let { getString(R.string.rating_summary, it, place.ratingsCount ?: 0) } ?: "Aucun avis pour le moment"
    }
    card.addView(column(summary, reviewList, more))
    more.setOnClickListener(MoreReviewsClickListener(this, place, reviews, card, reviewList, more))
    AlertDialog.Builder(this).setTitle(place.name).setView(card).setPositiveButton("Fermer", null).show()
}

/** Quick reservation, first step: the parking. */
fun MainActivity.showQuickReserveLotSelectionDialog() {
    // -1 and null mean no parking chosen; Continue stays disabled until the lot listener changes
    // it.
    val selectedIndex = Ref.IntRef().apply { element = -1 }
    val selectedLot = Ref.ObjectRef<ParkingPlace?>()
    val selectedValue = Ref.ObjectRef<String?>()
    // Four TextViews are destructured for the chosen lot's name, details, price and availability.
    val (name, details, price, availability) = List(4) { TextView(this) }
    val summary = TextView(this).apply { text = "Choisissez un parking" }
    val confirm = MaterialButton(this).apply { text = "Continuer"; isEnabled = false }
    val cancel = MaterialButton(this).apply { setText(R.string.cancel) }
    val lots = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val dialog = AlertDialog.Builder(this).setTitle("Réservation rapide")
        .setView(column(lots, summary, name, details, price, availability, confirm, cancel)).create()
    // One listener type serves every row; the tag carries each row's parking.
    allParkings.forEach { parking ->
        lots.addView(option(parking.name, QuickReserveLotClickListener(
            this, selectedIndex, selectedLot, name, details, confirm, cancel, selectedValue, preferences, summary, price, availability
        )).apply { tag = parking })
    }
    // Continue does nothing until a lot is stored.
    confirm.setOnClickListener { selectedLot.element?.let { dialog.dismiss(); showQuickReserveSlotSelectionDialog(it) } }
    cancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/** Quick reservation, second step: now or one of the next hours; then the payment panel. */
fun MainActivity.showQuickReserveSlotSelectionDialog(parking: ParkingPlace) {
    val selectedView = Ref.ObjectRef<View?>()
    val selectedValue = Ref.ObjectRef<Calendar?>()
    val selectedIndex = Ref.IntRef().apply { element = -1 }
    val title = TextView(this).apply { text = parking.name }
    val subtitle = TextView(this).apply { text = "Quand souhaitez-vous vous garer ?" }
    val summary = TextView(this)
    val confirm = MaterialButton(this).apply { setText(R.string.pay); isEnabled = false }
    val slots = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val dialog = AlertDialog.Builder(this).setView(column(title, subtitle, slots, summary, confirm)).create()
    (0..4).forEach { offset ->
        val time = Calendar.getInstance().apply { if (offset > 0) { add(Calendar.HOUR_OF_DAY, offset); set(Calendar.MINUTE, 0) } }
        // Offset 0 is "now" at the current time; offsets 1 to 4 add hours and set the minutes to
        // 0, so at 14:37 offset 2 reads "16:00".
        val label = if (offset == 0) getString(R.string.now) else String.format("%02d:00", time.get(Calendar.HOUR_OF_DAY))
        // The tag holds the slot's time for future hours and null for "now".
        val slot = TextView(this).apply { text = label; tag = time.takeIf { offset > 0 }; setPadding(16, 24, 16, 24) }
        slot.setOnClickListener(QuickReserveSlotClickListener(
            slot, selectedView, this, title, subtitle, confirm, selectedValue, selectedIndex, slots, summary
        ))
        slots.addView(slot)
    }
    confirm.setOnClickListener {
        dialog.dismiss()
        // openPayment receives whatever Calendar the slot listener stored in selectedValue, which
        // starts as null.
        openPayment(parking, selectedValue.element)
    }
    dialog.show()
}

/*
 * Switches the parking form into edit mode for a given ParkingPlace. It writes into shared Ref
 * boxes (editing id, photo list, main photo index) so other code holding the same Refs sees the
 * parking being edited. It also copies the coordinates onto the activity, fills the text fields,
 * redraws the photo previews and then shows the form. The photo list is assigned before the index
 * is clamped and the previews are rendered, because both of those steps read it.
 */
package com.example.parkiti

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.jvm.internal.Ref

class ParkingFormFiller(
    private val editingParkingId: Ref.ObjectRef<String?>,
    private val parkingFormTitle: TextView,
    private val saveParkingButton: MaterialButton,
    private val parkingNameInput: EditText,
    private val parkingAddressInput: EditText,
    private val parkingCapacityInput: EditText,
    private val parkingPriceInput: EditText,
    private val parkingHoursInput: EditText,
    private val parkingPhotos: Ref.ObjectRef<MutableList<String>>,
    private val mainParkingPhotoIndex: Ref.IntRef,
    private val activity: MainActivity,
    private val parkingCoordinates: TextView,
    private val parkingForm: View,
    private val parkingPhotosPreview: LinearLayout,
    private val parkingPhotosStatus: TextView,
) : (MainActivity.ParkingPlace) -> Unit {
    override fun invoke(parking: MainActivity.ParkingPlace) {
        editingParkingId.element = parking.id
        parkingFormTitle.text = "Modifier le parking"
        saveParkingButton.text = "Enregistrer les modifications"
        parkingNameInput.setText(parking.name)
        parkingAddressInput.setText(parking.address)
        parkingCapacityInput.setText(parking.capacity ?: "")
        // A fee of "no" is shown as price 0. A null fee leaves the field empty, and any other
        // value appears as stored.
        parkingPriceInput.setText(if (parking.fee == "no") "0" else parking.fee ?: "")
        parkingHoursInput.setText(parking.hours ?: "")
        // Copies the list so that editing the form's photos does not mutate the parking object's
        // own list.
        parkingPhotos.element = parking.photos.toMutableList()
        // The index is clamped into the list's range, for example 5 with three photos becomes 2.
        // With no photos, lastIndex is -1, and coerceAtLeast(0) keeps the range at 0..0 so
        // coerceIn does not throw.
        mainParkingPhotoIndex.element = parking.mainPhotoIndex.coerceIn(
            0,
            parkingPhotos.element.lastIndex.coerceAtLeast(0)
        )
        MainActivity.renderParkingPhotos(
            parkingPhotosPreview,
            parkingPhotos,
            parkingPhotosStatus,
            mainParkingPhotoIndex,
            activity,
        )
        // The activity fields are set first because the GPS text below reads them back.
        activity.parkingLatitude = parking.latitude
        activity.parkingLongitude = parking.longitude
        activity.parkingLocationDefined = parking.coordinatesKnown
        parkingCoordinates.apply {
            if (parking.coordinatesKnown) {
                setTextColor(activity.getColor(R.color.parkiti_success))
                // Locale.US keeps a dot as the decimal separator, and %.5f prints five decimals,
                // so 48.8566 becomes "48.85660".
                text = String.format(
                    Locale.US,
                    "GPS : %.5f, %.5f",
                    activity.parkingLatitude,
                    activity.parkingLongitude,
                )
            } else {
                setTextColor(activity.getColor(R.color.parkiti_danger))
                text = "Localisation GPS non définie - utilisez votre position actuelle"
            }
        }
        parkingForm.visibility = View.VISIBLE
    }
}

/*
 * Applies a parking chosen in the guardian view by resolving its capacity, price and free places
 * and storing them in the caller's shared Ref holders and activity fields. It then refreshes the
 * guardian screen. Free places come from the parking's own source or from counts saved in
 * guardianState, whichever is more recent. The updateGuardianPlaces call runs last, after every
 * ref and field above it has been assigned.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Date
import kotlin.jvm.internal.Ref

internal class GuardianParkingSelected(
    private val guardianCapacity: Ref.IntRef,
    private val guardianPrice: Ref.IntRef,
    private val activity: MainActivity,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val selectedGuardianParking: Ref.ObjectRef<ParkingPlace?>,
    private val guardianState: SharedPreferences,
    private val guardianParkingTitle: TextView,
    private val guardianPriceText: TextView,
    private val guardianLastUpdateText: TextView,
    private val guardianAiInsightsText: TextView,
    private val placesText: TextView,
    private val occupancyText: TextView,
    private val entryButton: MaterialButton,
    private val exitButton: MaterialButton
) : (ParkingPlace) -> Unit {
    override fun invoke(parking: ParkingPlace) {
                    // Capacity text is parsed and floored at 1: "12" gives 12 and "0" gives 1,
                    // while null or non-numeric text falls back to 96.
                    guardianCapacity.element = parking.capacity?.toIntOrNull()?.coerceAtLeast(1) ?: 96
                    guardianPrice.element = activity.estimatedPricePerHour(parking)
                    selectedGuardianParkingId.element = parking.id
                    selectedGuardianParking.element = parking
                    // An unknown opening state shows the switch as open.
                    activity.findViewById<SwitchMaterial>(R.id.switchParkingOpen).isChecked = parking.openNow ?: true
                    // This is 0 when nothing was saved locally for this parking, so any positive
                    // source timestamp wins below.
                    val localUpdatedAt = guardianState.getLong("last_update_${parking.id}", 0L)
                    val authoritativeAvailable = activity.currentAvailableSpaces(parking)
                    // The source value is used only when it exists and its timestamp is strictly
                    // newer than the local one. Otherwise the saved count is read, and full
                    // capacity is used if no count was saved. For example, with local time 1000,
                    // source time 2000 and a source value of 30, the result is 30; with source
                    // time 1000 the saved count is used.
                    activity.availablePlaces = if (
                        (parking.sourceUpdatedAtMs ?: 0L) > localUpdatedAt && authoritativeAvailable != null
                    ) {
                        authoritativeAvailable
                    } else {
                        guardianState.getInt("available_places_${parking.id}", guardianCapacity.element)
                    }.coerceIn(0, guardianCapacity.element)
                    guardianParkingTitle.text = parking.name
                    guardianPriceText.text = "${guardianPrice.element} DH / h"
                    // Shows the newer of the two timestamps; 0 means neither exists, and the text
                    // then reads jamais.
                    val lastUpdatedAt = maxOf(localUpdatedAt, parking.sourceUpdatedAtMs ?: 0L)
                    guardianLastUpdateText.text = if (lastUpdatedAt > 0L) {
                        "Dernière maj\n${activity.gmtDateFormat("dd/MM/yyyy HH:mm 'GMT'").format(Date(lastUpdatedAt))}"
                    } else {
                        "Dernière maj\njamais"
                    }
                    // Refreshed before the insights text is formatted from the same parking.
                    activity.refreshParkingIntelligence(listOf(parking))
                    guardianAiInsightsText.text = activity.formatGuardianAiInsights(parking)
                    activity.updateGuardianPlaces(
                        guardianCapacity,
                        selectedGuardianParking,
                        placesText,
                        occupancyText,
                        entryButton,
                        exitButton,
                        selectedGuardianParkingId,
                        guardianState,
                        guardianParkingTitle,
                        guardianLastUpdateText,
                        guardianAiInsightsText,
                        activity.availablePlaces,
                        false
                    )
    }
}

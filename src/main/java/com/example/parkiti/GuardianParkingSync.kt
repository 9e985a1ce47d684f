/*
 * Saves a created or edited parking through ParkingSaveAction off the main thread, then merges the
 * returned copy into activity.allParkings and redraws the guardian list. If that parking is the
 * one currently selected, the selection handler is re-run with the synced copy. Any exception ends
 * in a toast rather than propagating.
 */
package com.example.parkiti

import android.widget.LinearLayout
import android.widget.Toast
import com.example.parkiti.MainActivity.ParkingPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun guardianParkingSync(
    guardianParkingList: LinearLayout,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    newParking: ParkingPlace,
    selectGuardianParking: Ref.ObjectRef<((ParkingPlace) -> Unit)?>,
    capacity: Int?,
    price: Double?,
    wasEditing: Boolean,
    apiToken: String,
    activity: MainActivity
) {
    try {
        // The save runs on the IO dispatcher, and the code after it resumes on the caller's
        // context to update views.
        val (syncedParking, updatedKnownParkings) = withContext(Dispatchers.IO) {
            ParkingSaveAction(
                newParking = newParking,
                capacity = capacity,
                price = price,
                wasEditing = wasEditing,
                apiToken = apiToken,
                activity = activity
            )()
        }
        // Replaces entries by matching id only, so a parking absent from allParkings is not added
        // here.
        activity.allParkings = activity.allParkings.map { existingParking ->
            if (existingParking.id == newParking.id) syncedParking else existingParking
        }
        activity.renderGuardianParkingList(guardianParkingList, updatedKnownParkings)
        if (selectedGuardianParkingId.element == newParking.id) {
            selectGuardianParking.element?.invoke(syncedParking)
        }
        Toast.makeText(activity, "Parking synchronisé avec Parkiti", Toast.LENGTH_SHORT).show()
    } catch (exception: Exception) {
        Toast.makeText(
            activity,
            "Parking enregistré localement. La synchronisation reprendra dès que la connexion sera stable.",
            Toast.LENGTH_LONG
        ).show()
    }
}

/*
 * Confirms a scanned reservation ticket on arrival and, when the entry is newly recorded, updates
 * the guardian's daily counters, place display and notifications. The counters are caller-owned
 * Ref holders, so these increments are seen by every other holder of the same refs. The result has
 * three outcomes: null aborts with a failure toast, true records the entry, and false only reports
 * a duplicate.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import android.widget.Toast
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal suspend fun guardianArrivalConfirmation(
    ticketId: String,
    selectedParkingId: Int,
    ticketValue: String,
    entriesToday: Ref.IntRef,
    revenueToday: Ref.IntRef,
    guardianParkingTitle: TextView,
    guardianCapacity: Ref.IntRef,
    selectedGuardianParking: Ref.ObjectRef<ParkingPlace?>,
    placesText: TextView,
    occupancyText: TextView,
    entryButton: MaterialButton,
    exitButton: MaterialButton,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    guardianState: SharedPreferences,
    guardianLastUpdateText: TextView,
    guardianAiInsightsText: TextView,
    entriesTodayText: TextView,
    exitsTodayText: TextView,
    exitsToday: Ref.IntRef,
    revenueText: TextView,
    activity: MainActivity
) {
    try {
        val confirmed = activity.confirmReservationArrival(ticketId, selectedParkingId, ticketValue)
        // A null result means the confirmation could not be obtained; this early return still runs
        // the finally block.
        if (confirmed == null) {
            activity.hapticFeedback(false)
            Toast.makeText(activity, R.string.arrival_confirmation_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Only a new confirmation changes counters and places; a repeat scan of an already
        // recorded ticket gets the success feedback alone.
        if (confirmed) {
            entriesToday.element += 1
            revenueToday.element += 8
            // The place count passed is one below the current availablePlaces, so 20 becomes 19
            // for the newly admitted entry.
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
                activity.availablePlaces - 1,
                false
            )
            activity.updateGuardianStats(
                entriesTodayText,
                entriesToday,
                exitsTodayText,
                exitsToday,
                revenueText,
                revenueToday
            )
            activity.addAppNotification(
                "Entrée enregistrée",
                "Le ticket QR a été accepté à ${guardianParkingTitle.text}."
            )
        }
        activity.hapticFeedback(true)
        Toast.makeText(
            activity,
            if (confirmed) "Ticket QR validé : entrée enregistrée"
            else "Cette entrée était déjà enregistrée",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // Runs on every exit path, including the null return and any thrown exception, so the
        // in-progress flag is always cleared when this call ends.
        activity.arrivalConfirmationInProgress = false
    }
}

/*
 * Sends a reservation for one parking to the server and then updates the screen from the reply. A
 * numeric parking id and a payload are built first and posted off the main thread. If the reply
 * has no reservation, one is searched for in the user's list, and the ticket is shown only when a
 * server reservation exists. Any exception becomes a toast, and the confirm button is turned back
 * on at the end of every attempt.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.parkiti.MainActivity.BookingSchedule
import com.example.parkiti.MainActivity.CashReservationExpiry
import com.example.parkiti.MainActivity.ParkingPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.confirmReservation(
    parking: ParkingPlace,
    method: String,
    schedule: BookingSchedule?,
    cashExpiry: CashReservationExpiry?,
    reservationsState: TextView,
    reservationsList: LinearLayout,
    token: String
) {
    var errorMessage: String? = null
    try {
        // "api-12" gives 12, and "12" gives 12 too because removePrefix leaves it unchanged;
        // "local-3" gives null and throws, which ends in the generic failure toast.
        val parkingId = parking.id.removePrefix("api-").toIntOrNull()
            ?: throw IllegalStateException("Ce parking n'est pas encore synchronisé avec Parkiti")
        val basePayload = mapOf<String, Any?>(
            "parking_id" to parkingId,
            "payment_method" to method,
            "duration_hours" to selectedBookingHours,
            "booking_type" to if (schedule == null) "immediate" else "advance"
        )
        // expires_at is sent only with a cash expiry, and the scheduled fields only for an advance
        // booking, which matches booking_type.
        val payload = basePayload.toMutableMap().apply {
            cashExpiry?.let { put("expires_at", it.serverValue) }
            if (schedule != null) {
                put("scheduled_at", schedule.serverValue)
                put("scheduled_at_timezone", "GMT")
                put("reservation_date", schedule.dateValue)
                put("reservation_time", schedule.timeValue)
            }
        }
        // Only the network call leaves the caller's dispatcher; the view updates below need this
        // function to be called from the main thread.
        val response = withContext(Dispatchers.IO) {
            createReservation(token, payload)
        }
        if (!response.isSuccessful) {
            // The server's message is saved before throwing so the catch block can show it; the
            // HTTP code text is never displayed.
            errorMessage = extractApiErrorMessage(response.errorBody()?.string())
            throw IllegalStateException("Erreur HTTP ${response.code()}")
        }
        var serverReservation = extractReservationPayload(response.body())
        if (serverReservation == null) {
            // Sans réservation dans la réponse, on la récupère depuis le serveur avant de créer le ticket.
            serverReservation = try {
                withContext(Dispatchers.IO) {
                    findServerReservation(token, parkingId)
                }
            } catch (_: Exception) {
                null
            }
        }
        // The panel is hidden and the lists are refreshed whether or not a reservation object was
        // found.
        paymentPanel.visibility = View.GONE
        renderParkings()
        loadMyReservations(reservationsState, reservationsList)
        if (serverReservation != null) {
            showTicketForSelectedParking(method, schedule, cashExpiry, serverReservation)
        } else {
            // Ne jamais créer un faux QR si le serveur n'a pas retourné la réservation.
            Toast.makeText(
                this,
                "Réservation enregistrée sur le serveur. Ouvrez Mes réservations pour afficher le ticket.",
                Toast.LENGTH_LONG
            ).show()
        }
        addAppNotification(
            "Réservation confirmée",
            if (schedule == null) {
                "Votre place à ${parking.name} est réservée. Le ticket QR est prêt."
            } else {
                "Votre place à ${parking.name} est réservée pour ${schedule.displayValue}."
            }
        )
        hapticFeedback(true)
        Toast.makeText(
            this,
            if (schedule == null) "Réservation réussie" else "Réservation préprogrammée",
            Toast.LENGTH_SHORT
        ).show()
    } catch (_: Exception) {
        hapticFeedback(false)
        // errorMessage is set only on the HTTP error path; if it is null or blank, the generic
        // message is shown.
        val message = errorMessage
            ?.takeIf { it.isNotBlank() }
            ?: "Échec de la réservation. Vérifiez votre connexion puis réessayez."
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    } finally {
        confirmPaymentButton.isEnabled = true
    }
}

/**
 * Returns the user's reservation for parkingId, or null when none matches. Because asReversed
 * searches from the end, the last matching entry in the list wins. Each entry is matched first by
 * its top-level parking keys and then by the keys inside its nested parking object.
 */
private suspend fun MainActivity.findServerReservation(
    token: String,
    parkingId: Int
): Map<String, Any?>? {
    val response = ParkitiApiClient.service.getMyReservations("Bearer $token")
    return response.data.asReversed().firstOrNull { reservation ->
        val reservationParkingId = reservationValue(reservation, "parking_id", "parkingId", "parking")
            ?: reservationParkingValue(reservation, "id", "parking_id", "parkingId")
        // Ids are compared as strings after normalizing, and a reservation with no parking id
        // never matches.
        reservationParkingId?.let { normalizeParkingId(it) } == parkingId.toString()
    }
}

/*
 * Sends an arrival confirmation for a reservation and reduces the reply to three outcomes: true
 * for a new confirmation, false when the server says it was already confirmed, and null for a
 * rejection, a refusal or a thrown error.
 */
package com.example.parkiti

internal suspend fun confirmReservationArrival(
    parkingId: Int,
    parkingName: String,
    ticketId: String,
    qrContent: String?,
    token: String
): Boolean? {
    return try {
        // The ticket id and the QR content each go in under three keys, and the map holds null for
        // the QR keys when qrContent is null.
        val res = ParkitiApiClient.service.confirmArrival(
            "Bearer $token",
            mapOf(
                "parking_id" to parkingId,
                "parking" to parkingName,
                "reservation_id" to ticketId,
                "reservationId" to ticketId,
                "ticket" to ticketId,
                "qr_code" to qrContent,
                "qrCode" to qrContent,
                "qr_content" to qrContent
            )
        )
        if (!res.isSuccessful) {
            android.util.Log.w("Parkiti", "Arrival confirmation rejected: HTTP ${res.code()}")
            return null
        }
        // A missing "success" flag counts as accepted
        val arrivalAccepted = when (val raw = res.body()?.get("success")) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            // A successful reply with no body also ends here, so an empty body with no flag is
            // counted as accepted.
            null -> true
            else -> false
        }
        if (!arrivalAccepted) {
            android.util.Log.w("Parkiti", "Arrival confirmation was not accepted by the server")
            return null
        }
        // This flag uses the same rules as success, except that a missing flag means false; for
        // example "TRUE" or 1 makes the function return false.
        val alreadyConfirmed = when (val raw = res.body()?.get("already_confirmed")) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            else -> false
        }
        !alreadyConfirmed
    } catch (e: Exception) {
        android.util.Log.w("Parkiti", "Arrival confirmation request failed", e)
        null
    }
}

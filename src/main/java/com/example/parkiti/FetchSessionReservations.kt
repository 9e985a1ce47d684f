package com.example.parkiti

/** Charge les reservations selon le type de session (gardien ou non). */
internal suspend fun fetchSessionReservations(
    guardianSession: Boolean,
    token: String
): ReservationsResponse =
    if (guardianSession) {
        // Guardian sessions read the general list; others read only their own reservations.
        ParkitiApiClient.service.getReservations("Bearer $token")
    } else {
        ParkitiApiClient.service.getMyReservations("Bearer $token")
    }

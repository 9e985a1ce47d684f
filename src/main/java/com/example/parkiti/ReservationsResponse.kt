package com.example.parkiti

/**
 * Reply of reservations and my-reservations. Numbers inside each map come back as Double.
 */
data class ReservationsResponse(
    val data: List<Map<String, Any?>> = emptyList()
)

package com.example.parkiti

import retrofit2.Response

/** Soumet une note pour la reservation selectionnee. */
internal suspend fun MainActivity.submitRatingRequest(
    token: String,
    numericParkingId: Int?,
    reservationId: String,
    stars: Int,
    comment: String
): Response<Map<String, Any>> =
    ParkitiApiClient.service.createRating(
        "Bearer $token",
        mapOf<String, Any?>(
            "parking_id" to numericParkingId,
            "reservation_id" to reservationId,
            "rating" to stars,
            "stars" to stars,
            "comment" to comment.trim()
        )
    )

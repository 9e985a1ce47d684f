/*
 * Sends a reservation body through the shared API client with the token prefixed by "Bearer " and
 * returns the raw Retrofit response.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun createReservation(token: String, requestBody: Map<String, Any?>): Response<Map<String, Any?>> {
    return ParkitiApiClient.service.createReservation("Bearer $token", requestBody)
}

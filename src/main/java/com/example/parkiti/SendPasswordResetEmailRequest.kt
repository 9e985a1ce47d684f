/*
 * Builds a one-entry map keyed "email" and passes it to requestPasswordReset.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun sendPasswordResetEmailRequest(
    email: String
): Response<Map<String, Any>> = ParkitiApiClient.service.requestPasswordReset(
    mapOf("email" to email)
)

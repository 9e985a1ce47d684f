/*
 * Sends the email, wrapped in a one-entry map, to the password reset call.
 */
package com.example.parkiti

import retrofit2.Response

internal class ForgotPasswordRequest(private val email: String) {
    suspend fun run(): Response<Map<String, Any>> {
        return ParkitiApiClient.service.requestPasswordReset(
            mapOf("email" to email)
        )
    }
}

/*
 * Sends the reset-code email request wrapped in retryTransientNetworkRequest, from MainActivity.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun MainActivity.retryForgotPasswordRequest(
    email: String
): Response<Map<String, Any>> = retryTransientNetworkRequest {
    sendPasswordResetEmailRequest(email)
}

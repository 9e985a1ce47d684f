/*
 * Runs the password reset call inside retryTransientNetworkRequest, passing all four form values
 * through unchanged.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun MainActivity.retryResetPasswordRequest(
    email: String,
    code: String,
    password: String,
    passwordConfirmation: String
): Response<Map<String, Any>> = retryTransientNetworkRequest {
    sendResetPasswordRequest(email, code, password, passwordConfirmation)
}

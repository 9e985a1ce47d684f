/*
 * Packs email, code and both password fields into a map keyed by request field names, including
 * snake_case password_confirmation, for resetPassword.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun sendResetPasswordRequest(
    email: String,
    code: String,
    password: String,
    passwordConfirmation: String
): Response<Map<String, Any>> = ParkitiApiClient.service.resetPassword(
    mapOf(
        "email" to email,
        "code" to code,
        "password" to password,
        "password_confirmation" to passwordConfirmation
    )
)

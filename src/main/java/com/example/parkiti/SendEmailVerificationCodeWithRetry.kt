/*
 * Asks the API to send a verification code to the email, retrying transient network failures.
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun MainActivity.sendEmailVerificationCodeWithRetry(api: ParkitiApi, email: String): Response<Map<String, Any?>> =
    retryTransientNetworkRequest {
        api.sendEmailVerificationCode(mapOf("email" to email))
    }

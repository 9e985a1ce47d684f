/*
 * Wraps loginForRole in retryTransientNetworkRequest and forwards all four arguments; unlike
 * accountRequestWithRetry, it never registers.
 */
package com.example.parkiti

internal suspend fun MainActivity.loginWithRetry(
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
): LoginResponse = retryTransientNetworkRequest {
    loginForRole(loginCredentials, requestedRole, requestedRoleId, api)
}

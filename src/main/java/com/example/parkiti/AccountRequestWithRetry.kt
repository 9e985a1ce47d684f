/*
 * Runs accountRequest inside retryTransientNetworkRequest and passes every argument through
 * unchanged, so callers get a login or a registration with the wrapper's handling applied on top.
 */
package com.example.parkiti

internal suspend fun MainActivity.accountRequestWithRetry(
    requestIsLogin: Boolean,
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
    fullName: String,
    email: String,
    phoneDigits: String,
    password: String,
): LoginResponse = retryTransientNetworkRequest {
    // The whole request runs inside the wrapper, including the email verification wait after a
    // tokenless registration.
    accountRequest(
        requestIsLogin = requestIsLogin,
        loginCredentials = loginCredentials,
        requestedRole = requestedRole,
        requestedRoleId = requestedRoleId,
        api = api,
        fullName = fullName,
        email = email,
        phoneDigits = phoneDigits,
        password = password,
    )
}

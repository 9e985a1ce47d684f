/*
 * Logs in with the requested role added to the credentials. A guardian card selection goes to
 * login, and every other role id goes to customerLogin.
 */
package com.example.parkiti

internal suspend fun loginForRole(
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
): LoginResponse {
    val credentials = loginCredentials + ("role" to requestedRole)
    return if (requestedRoleId == R.id.cardGuardianMode) {
        api.login(credentials)
    } else {
        api.customerLogin(credentials)
    }
}

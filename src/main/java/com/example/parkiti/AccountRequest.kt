/*
 * Chooses between logging in and registering an account for the requested role and returns the
 * resulting LoginResponse. A registration answered without a token falls back to
 * awaitEmailVerification, and the registration response is kept if that returns null.
 */
package com.example.parkiti

internal suspend fun MainActivity.accountRequest(
    requestIsLogin: Boolean,
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
    fullName: String,
    email: String,
    phoneDigits: String,
    password: String,
): LoginResponse = if (requestIsLogin) {
    // Adding the pair overwrites any "role" key the caller already put in the credentials.
    val roleCredentials = loginCredentials + ("role" to requestedRole)
    // Only the guardian card selection uses the login endpoint; every other id goes to
    // customerLogin.
    if (requestedRoleId == R.id.cardGuardianMode) {
        api.login(roleCredentials)
    } else {
        api.customerLogin(roleCredentials)
    }
} else {
    // Guardian ID card fields are sent as empty strings when no image data is held.
    api.register(
        mapOf(
            "name" to fullName,
            "email" to email,
            "phone" to phoneDigits,
            "password" to password,
            "role" to requestedRole,
            "id_card_front" to guardianIdFrontData.orEmpty(),
            "id_card_back" to guardianIdBackData.orEmpty(),
        ),
    ).let { registered ->
        // Without a token the new account waits for the code that register sent by email.
        if (registered.resolvedToken().isNullOrBlank()) awaitEmailVerification(api, email) ?: registered else registered
    }
}

package com.example.parkiti

import com.google.gson.annotations.SerializedName

/**
 * Reply of auth, customer-login, register and verify-email. The token, role and name may come at
 * the top level or inside "user"; the top level wins.
 */
data class LoginResponse(
    @SerializedName(value = "token", alternate = ["access_token", "api_token"])
    val token: String? = null,
    val role: String? = null,
    val name: String? = null,
    val user: Map<String, Any?>? = null,
    val message: String? = null
) {
    fun resolvedToken(): String? = token ?: user?.get("token") as? String

    fun resolvedRole(): String? = role ?: user?.get("role") as? String

    fun resolvedName(): String? = name ?: user?.get("name") as? String
}

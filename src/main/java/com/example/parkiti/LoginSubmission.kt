/*
 * Submits the sign-in or registration form off the main thread, stores the returned session, and
 * turns any failure into field errors and a toast. When registration returns no token, it runs a
 * follow-up login and records that in a shared flag, so later role checks and error handling treat
 * it as a login. The role the server returns is checked against the role card the user picked. The
 * saved session role, however, always comes from that card. The submit button is enabled again on
 * every exit path.
 */
package com.example.parkiti

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The Ref holders are shared with the caller. This class sets the registration-fallback flag and
 * the login mode, and the caller's state sees those changes. The views are passed in only to set
 * errors or rebuild the auth layout.
 */
internal class LoginSubmission(
    private val activity: MainActivity,
    private val requestIsLogin: Boolean,
    private val requestedRole: String,
    private val fullName: String,
    private val email: String,
    private val phoneDigits: String,
    private val password: String,
    private val requestedRoleId: Int,
    private val registrationLoginFallbackAttempted: Ref.BooleanRef,
    private val selectedRoleId: Ref.IntRef,
    private val emailInput: TextInputEditText,
    private val fullNameInput: TextInputEditText,
    private val phoneInput: TextInputEditText,
    private val passwordInput: TextInputEditText,
    private val emailInputLayout: TextInputLayout,
    private val fullNameInputLayout: TextInputLayout,
    private val phoneInputLayout: TextInputLayout,
    private val passwordInputLayout: TextInputLayout,
    private val authTitle: TextView,
    private val authSubtitle: TextView,
    private val authLogo: View,
    private val authScroll: ScrollView,
    private val authForm: LinearLayout,
    private val switchToLoginText: TextView,
    private val authSwitchRow: View,
    private val forgotPasswordText: TextView,
    private val driverRoleTitle: TextView,
    private val driverRoleSubtitle: TextView,
    private val guardianRoleTitle: TextView,
    private val guardianRoleSubtitle: TextView,
    private val fullNameLabel: TextView,
    private val emailLabel: TextView,
    private val phoneLabel: TextView,
    private val passwordLabel: TextView,
    private val loginButton: MaterialButton,
    private val roleSelection: View,
    private val guardianIdentityDocuments: View,
    private val loginMode: Ref.BooleanRef,
    private val enterAuthenticatedSession: (Int, String) -> Unit,
    private val accountOwnerKey: String,
    private val loginCredentials: Map<String, String>,
) {
    // Runs inside a coroutine, and the caller is expected to have disabled the login button before
    // calling. The network calls move to the IO dispatcher, while view updates and toasts run on
    // the calling dispatcher.
    suspend fun submit() {
        try {
            val api = ParkitiApiClient.service
            val response = withContext(Dispatchers.IO) {
                activity.accountRequestWithRetry(
                    requestIsLogin = requestIsLogin,
                    loginCredentials = loginCredentials,
                    requestedRole = requestedRole,
                    requestedRoleId = requestedRoleId,
                    api = api,
                    fullName = fullName,
                    email = email,
                    phoneDigits = phoneDigits,
                    password = password
                )
            }
            // A registration that returns no token is followed by an explicit login.
            val finalResponse = if (!requestIsLogin && response.resolvedToken().isNullOrBlank()) {
                // The flag is set before the follow-up login runs. That way, a failure inside that
                // login is still classified below as an authentication error rather than a
                // registration error.
                registrationLoginFallbackAttempted.element = true
                withContext(Dispatchers.IO) {
                    activity.loginWithRetry(
                        loginCredentials = loginCredentials,
                        requestedRole = requestedRole,
                        requestedRoleId = requestedRoleId,
                        api = api,
                    )
                }
            } else {
                response
            }
            val authToken = finalResponse.resolvedToken()
            // Throws IllegalStateException with the server message. It is caught below and, unless
            // the message matches a known pattern, is shown as the toast.
            check(!authToken.isNullOrBlank()) {
                finalResponse.message ?: "Réponse de connexion invalide"
            }
            // A login with no role in the response fails here. A registration falls back to the
            // chosen card: "guardian" for the guardian card, otherwise "driver".
            val selectedAccountRole = finalResponse.resolvedRole()
                ?: if (requestIsLogin) {
                    error("Compte introuvable ou rôle non reconnu")
                } else if (requestedRoleId == R.id.cardGuardianMode) {
                    "guardian"
                } else {
                    "driver"
                }
            // The role string may hold several comma-separated roles. For example, " Driver,
            // Gardien " becomes {"driver", "gardien"}, which sets both flags below.
            val normalizedRoles = selectedAccountRole.trim()
                .lowercase(Locale.ROOT)
                .split(',')
                .map(String::trim)
                .toSet()
            val hasDriverRole = normalizedRoles.any { it in setOf("customer", "client", "driver", "conducteur") }
            val hasGuardianRole = normalizedRoles.any { it in setOf("guardian", "guard", "gardien") }
            val confirmedLoginAttempt = requestIsLogin || registrationLoginFallbackAttempted.element
            // Only logins, including the registration fallback login, must match the chosen card.
            // A direct registration response is accepted without the check.
            if (confirmedLoginAttempt) {
                val selectedRole = if (requestedRoleId == R.id.cardGuardianMode) "gardien" else "conducteur"
                val isCompatibleRole = if (requestedRoleId == R.id.cardGuardianMode) hasGuardianRole else hasDriverRole
                check(isCompatibleRole) {
                    // If the account has neither recognized role, the message names Conducteur.
                    val registeredRole = if (hasGuardianRole) "Gardien" else "Conducteur"
                    "Ce compte est enregistré comme $registeredRole. Choisissez l'espace $registeredRole ou créez un compte $selectedRole."
                }
            }
            // Name order: the server's name, then the typed full name, then the previously stored
            // name, then "Utilisateur".
            val resolvedName = finalResponse.resolvedName().takeUnless { it.isNullOrBlank() }
                ?: fullName.ifBlank {
                    activity.getSharedPreferences("parkiti_data", Context.MODE_PRIVATE)
                        .getString("account_name", "").orEmpty()
                }.ifBlank { "Utilisateur" }
            // This uses the chosen card, not the server role. For example, an account with both
            // roles that logs in on the driver card is stored as "driver".
            val sessionRole = if (requestedRoleId == R.id.cardGuardianMode) "guardian" else "driver"
            // apply() writes asynchronously, and the session is entered right after it.
            activity.getSharedPreferences("parkiti_data", Context.MODE_PRIVATE).edit()
                .putString("api_token", authToken)
                .putString("account_name", resolvedName)
                .putString("account_role", sessionRole)
                .putString("account_owner_key", accountOwnerKey)
                .putInt("session_role_version", 2)
                .apply()
            enterAuthenticatedSession(requestedRoleId, resolvedName)
            activity.hapticFeedback(true)
            Toast.makeText(
                activity,
                if (requestIsLogin) "Connexion réussie" else "Compte créé avec succès",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            // A cancelled scope means the screen is gone: nothing is shown.
            if (e is CancellationException) throw e
            // A null exception message becomes an empty string, so the keyword checks below simply
            // find no match.
            val message = e.message.orEmpty()
            // Only a Retrofit HttpException has an error body to read here. A JSON body yields its
            // "error" field, then its "message" field, then the raw body. A body that does not
            // parse as JSON makes runCatching return null, so no server message is kept.
            val responseErrorMessage = (e as? HttpException)
                ?.response()
                ?.errorBody()
                ?.string()
                ?.let { rawBody ->
                    runCatching {
                        val json = JSONObject(rawBody)
                        json.optString("error")
                            .ifBlank { json.optString("message") }
                            .ifBlank { rawBody.trim() }
                    }.getOrNull()
                }
                ?.takeIf(String::isNotBlank)
            // This combines the activity's own check with a case-insensitive match on common
            // socket and SSL error texts in the exception message.
            val isTransientNetworkFailure =
                activity.isTransientNetworkFailure(e) ||
                    listOf("Unable to resolve host", "failed to connect", "timeout", "read error", "ssl=", "connection reset", "unexpected end of stream")
                        .any { message.contains(it, ignoreCase = true) }
            // True for a login, or for a registration whose follow-up login ran.
            val isConfirmedAuthenticationRequest = requestIsLogin || registrationLoginFallbackAttempted.element
            // This needs the parsed server body; the exception message alone never sets it.
            val isEmailNotVerified = isConfirmedAuthenticationRequest &&
                responseErrorMessage?.let { serverMessage ->
                    serverMessage.contains("EMAIL_NOT_VERIFIED", ignoreCase = true) ||
                        serverMessage.contains("email non vérifié", ignoreCase = true) ||
                        serverMessage.contains("email non verifie", ignoreCase = true)
                } == true
            // An unverified email takes precedence. Otherwise, HTTP 401 or 403, or a credential
            // keyword in the exception message, counts as bad credentials.
            val isInvalidCredentials = isConfirmedAuthenticationRequest &&
                !isEmailNotVerified &&
                (
                    (e as? HttpException)?.code() == 401 ||
                        (e as? HttpException)?.code() == 403 ||
                        listOf("identifiant", "credential", "mot de passe", "password", "unauthorized")
                            .any { message.contains(it, ignoreCase = true) }
                    )
            // A registration is no longer a "registration request" once its fallback login has
            // been attempted.
            val isRegistrationRequest = !requestIsLogin && !registrationLoginFallbackAttempted.element
            // Any 4xx matches here, including 409, so duplicates also meet this test. The when
            // below checks duplicates first.
            val isRegistrationValidationError = isRegistrationRequest &&
                (e as? HttpException)?.code() in 400..499
            // The 409 code matches, or the activity's duplicate-message test on either the server
            // text or the exception message.
            val isDuplicateAccount = isRegistrationRequest &&
                (
                    (e as? HttpException)?.code() == 409 ||
                        listOfNotNull(responseErrorMessage, message).any(activity::isDuplicateRegistrationMessage)
                    )
            // Only reached when registration succeeded but the follow-up login was refused for an
            // unverified email. The form switches to login mode so the user can sign in after
            // verifying.
            if (isEmailNotVerified && !requestIsLogin) {
                loginMode.element = true
                activity.updateAuthMode(
                    loginMode,
                    authTitle,
                    authSubtitle,
                    authLogo,
                    roleSelection,
                    fullNameLabel,
                    fullNameInputLayout,
                    guardianIdentityDocuments,
                    selectedRoleId,
                    driverRoleTitle,
                    driverRoleSubtitle,
                    guardianRoleTitle,
                    guardianRoleSubtitle,
                    emailLabel,
                    phoneLabel,
                    passwordLabel,
                    phoneInputLayout,
                    emailInput,
                    forgotPasswordText,
                    loginButton,
                    switchToLoginText,
                    emailInputLayout,
                    passwordInputLayout,
                    authScroll,
                    authForm,
                    fullNameInput,
                    phoneInput,
                    passwordInput,
                    authSwitchRow
                )
            }
            // This password error is set independently of the toast branch chosen below. For
            // example, a 409 whose body mentions "password" marks both the duplicate fields and
            // the password field.
            if (isRegistrationValidationError && responseErrorMessage != null &&
                (
                    responseErrorMessage.contains("mot de passe", ignoreCase = true) ||
                        responseErrorMessage.contains("password", ignoreCase = true)
                    )
            ) {
                passwordInputLayout.error = responseErrorMessage
            }
            // Branch order sets priority: unverified email, bad credentials, duplicate, other 4xx,
            // network, this submission's own check messages, generic.
            val friendlyMessage = when {
                // The same string resource is shown both under the email field and in the toast.
                isEmailNotVerified -> {
                    emailInputLayout.error = activity.getString(R.string.auth_email_verification_required_server)
                    activity.getString(R.string.auth_email_verification_required_server)
                }
                isInvalidCredentials -> {
                    emailInputLayout.error = "Email/téléphone ou mot de passe incorrect"
                    passwordInputLayout.error = "Vérifiez vos identifiants"
                    // Only the password text is cleared; the email or phone entry is kept for a
                    // retry.
                    passwordInput.text?.clear()
                    "Email/téléphone ou mot de passe incorrect."
                }
                isDuplicateAccount -> {
                    emailInputLayout.error = "Email déjà utilisé par un compte"
                    phoneInputLayout.error = "Téléphone déjà utilisé par un compte"
                    "Cet email ou numéro de téléphone est déjà associé à un compte. Utilisez d'autres informations."
                }
                // The server's own text is preferred, and the generic form message is used only
                // when the body gave none.
                isRegistrationValidationError -> responseErrorMessage
                    ?: "Les informations saisies sont invalides. Vérifiez le formulaire."
                isTransientNetworkFailure -> "Connexion au serveur interrompue. Vérifiez internet puis réessayez."
                // Matches the failures raised by check() and error() in this method, such as a
                // role mismatch or a missing token. Each carries a ready-made user message.
                e is IllegalStateException && message.isNotBlank() -> message
                else -> "Connexion impossible pour le moment. Réessayez dans quelques instants."
            }
            // Failure haptics come before the toast, mirroring the success path.
            activity.hapticFeedback(false)
            Toast.makeText(
                activity,
                friendlyMessage,
                Toast.LENGTH_LONG
            ).show()
        } finally {
            // Runs on success, on failure, and also when a CancellationException is rethrown.
            loginButton.isEnabled = true
        }
    }
}

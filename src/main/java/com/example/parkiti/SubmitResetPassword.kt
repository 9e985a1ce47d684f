/*
 * Handles the final reset step: the reset request runs on the IO dispatcher, and the outcome
 * either signs the user out and prepares the login form, or puts an error on the code field.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.submitResetPassword(
    codeLayout: TextInputLayout,
    email: String,
    dialog: AlertDialog,
    resetButton: Button,
    resendButton: Button,
    code: String,
    password: String,
    passwordConfirmation: String
) {
    try {
        val response = withContext(Dispatchers.IO) {
            retryResetPasswordRequest(email, code, password, passwordConfirmation)
        }
        if (response.isSuccessful && isSuccessfulPasswordResetResponse(response)) {
            // The old session is cleared, and the login form gets this email with an emptied
            // password field, so the next sign-in uses the new password.
            clearStoredSession()
            findViewById<TextInputEditText>(R.id.editEmail).setText(email)
            findViewById<TextInputEditText>(R.id.editPassword).text?.clear()
            dialog.dismiss()
            hapticFeedback(true)
            Toast.makeText(
                this,
                "Mot de passe modifié. Vous pouvez maintenant vous connecter.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            codeLayout.error = passwordResetErrorMessage(
                response.code(),
                passwordResetResponseBody(response),
                false
            )
        }
    } catch (error: Exception) {
        // Exceptions that are not transient network failures are shown as an invalid or expired
        // code.
        codeLayout.error = if (isTransientNetworkFailure(error)) {
            "Connexion impossible. Vérifiez internet puis réessayez."
        } else {
            "Code invalide ou expiré"
        }
    } finally {
        // Only a failure leaves the dialog open, so both buttons are re-enabled together only
        // then; after success they stay disabled.
        if (dialog.isShowing) {
            resetButton.isEnabled = true
            resendButton.isEnabled = true
        }
    }
}

/*
 * Handles the send-code step of the forgot-password dialog: the request runs on the IO dispatcher,
 * then either the dialog closes and the reset dialog opens for the same email, or an error is
 * shown on the email field.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.submitForgotPassword(
    emailLayout: TextInputLayout,
    dialog: AlertDialog,
    email: String,
    sendButton: Button
) {
    try {
        val response = withContext(Dispatchers.IO) { retryForgotPasswordRequest(email) }
        // An HTTP 2xx is not enough on its own; isSuccessfulPasswordResetResponse must also accept
        // the response, otherwise the error branch runs.
        if (response.isSuccessful && isSuccessfulPasswordResetResponse(response)) {
            dialog.dismiss()
            Toast.makeText(
                this,
                "Si ce compte existe, un code a été envoyé par email",
                Toast.LENGTH_LONG
            ).show()
            showResetPasswordDialog(email)
        } else {
            emailLayout.error = passwordResetErrorMessage(
                response.code(),
                passwordResetResponseBody(response),
                true
            )
        }
    } catch (error: Exception) {
        emailLayout.error = if (isTransientNetworkFailure(error)) {
            "Connexion impossible. Vérifiez internet puis réessayez."
        } else {
            "Impossible d'envoyer le code pour le moment"
        }
    } finally {
        // Success dismisses the dialog first, so the button stays disabled then; after any failure
        // the dialog is still open and the button becomes usable again.
        if (dialog.isShowing) sendButton.isEnabled = true
    }
}

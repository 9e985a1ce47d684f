/*
 * Asks the backend to resend a password reset code, running the request on the IO dispatcher with
 * transient-failure retries and then updating the dialog widgets in the caller's context. A
 * successful reply clears the typed code and any error and shows a toast. Every other reply is
 * thrown as an HttpException so it shares the catch path, which shows an error on the code field.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Renvoie le code pour la meme adresse e-mail sans fermer le dialogue.
 */
internal suspend fun MainActivity.resendPasswordResetCode(
    codeInput: TextInputEditText,
    codeLayout: TextInputLayout,
    dialog: AlertDialog,
    resendButton: Button,
    email: String
) {
    try {
        val response = withContext(Dispatchers.IO) {
            retryTransientNetworkRequest { sendPasswordResetEmailRequest(email) }
        }
        if (response.isSuccessful && isSuccessfulPasswordResetResponse(response)) {
            codeInput.text?.clear()
            codeLayout.error = null
            Toast.makeText(
                this,
                "Un nouveau code a été envoyé",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            throw HttpException(response)
        }
    } catch (e: Exception) {
        // Rethrowing cancellation keeps a cancelled coroutine from being shown as a resend
        // failure.
        if (e is CancellationException) throw e
        codeLayout.error = "Impossible de renvoyer le code pour le moment"
    } finally {
        if (dialog.isShowing) {
            resendButton.isEnabled = true
        }
    }
}

/*
 * Handles the verify tap in the email-code dialog. It checks the code locally, then calls the
 * verify endpoint on the IO dispatcher with transient-failure retries. On success it resumes the
 * shared login continuation with the response and dismisses the dialog. On an exception it
 * re-enables the buttons and shows an error.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

internal class EmailVerifyClickListener(
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val verifyButton: Button,
    private val resendButton: Button,
    private val activity: MainActivity,
    private val continuation: CancellableContinuation<LoginResponse?>,
    private val dialog: AlertDialog,
    private val api: ParkitiApi,
    private val email: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val code = codeInput.text?.toString()?.trim().orEmpty()
        // Requires exactly six digits after trimming, so "12345" fails while " 012345 " passes; no
        // request is sent on failure.
        if (!code.matches("""\d{6}""".toRegex())) {
            codeInputLayout.error = "Saisissez le code à 6 chiffres reçu par email"
            return
        }
        codeInputLayout.error = null
        // Both buttons stay disabled while a request is in flight, so a second tap cannot launch a
        // parallel verify or resend.
        verifyButton.isEnabled = false
        resendButton.isEnabled = false

        activity.lifecycleScope.launch {
            try {
                val verifyResponse = withContext(Dispatchers.IO) {
                    activity.retryTransientNetworkRequest {
                        api.verifyEmail(
                            mapOf(
                                "email" to email,
                                "code" to code
                            )
                        )
                    }
                }
                // The cancel listener may already have cancelled this continuation, so resuming
                // happens only while it is still active.
                if (continuation.isActive) {
                    continuation.resume(verifyResponse)
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                verifyButton.isEnabled = true
                resendButton.isEnabled = true
                // A transient network failure gets a retry message; any other exception is
                // reported as a wrong or expired code.
                codeInputLayout.error = if (activity.isTransientNetworkFailure(e)) {
                    "Connexion impossible. Réessayez."
                } else {
                    "Code invalide ou expiré"
                }
            }
        }
    }
}

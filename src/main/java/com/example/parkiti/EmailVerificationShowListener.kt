/*
 * Sets up an email verification dialog once it is displayed. It colours its three buttons, gives
 * the positive button to EmailVerifyClickListener, and makes the neutral button request a new
 * code. The dialog, inputs, continuation, API and email are passed through unchanged to the verify
 * listener, so both handlers act on the same dialog state. The resend path never resumes the login
 * continuation; it only updates the input, its error text and a toast.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class EmailVerificationShowListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val continuation: CancellableContinuation<LoginResponse?>,
    private val api: ParkitiApi,
    private val email: String,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // getButton only returns buttons after the dialog has been created, which is why this
        // setup runs in onShow.
        val verifyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        verifyButton.setTextColor(activity.getColor(R.color.parkiti_primary))
        resendButton.setTextColor(activity.getColor(R.color.parkiti_primary))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getColor(R.color.parkiti_text_muted))
        // Setting a listener directly on the button replaces the dialog's own click handling, so a
        // click no longer dismisses the dialog automatically.
        verifyButton.setOnClickListener(
            EmailVerifyClickListener(
                codeInput = codeInput,
                codeInputLayout = codeInputLayout,
                verifyButton = verifyButton,
                resendButton = resendButton,
                activity = activity,
                continuation = continuation,
                dialog = dialog,
                api = api,
                email = email,
            )
        )
        resendButton.setOnClickListener {
            // Guards against clicks that arrive while a resend is already in flight.
            if (!resendButton.isEnabled) {
                return@setOnClickListener
            }
            resendButton.isEnabled = false
            activity.lifecycleScope.launch {
                try {
                    // The network call runs on the IO dispatcher, while the UI updates below run
                    // back on the lifecycle scope's dispatcher.
                    val response = withContext(Dispatchers.IO) { activity.sendEmailVerificationCodeWithRetry(api, email) }
                    // A non-2xx response is turned into an exception so it reaches the same catch
                    // block as network failures.
                    if (!response.isSuccessful) {
                        throw HttpException(response)
                    }
                    // Clearing the old code and error avoids a stale code being submitted against
                    // the new one.
                    codeInput.text?.clear()
                    codeInputLayout.error = null
                    Toast.makeText(activity, "Un nouveau code a été envoyé", Toast.LENGTH_SHORT).show()
                } catch (ex: Exception) {
                    codeInputLayout.error = "Impossible de renvoyer le code pour le moment"
                } finally {
                    // Re-enabling runs on success and on failure, so the button never stays
                    // disabled after an attempt.
                    resendButton.isEnabled = true
                }
            }
        }
    }
}

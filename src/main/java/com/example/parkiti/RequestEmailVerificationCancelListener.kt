/*
 * Cancels the pending email-verification continuation when the dialog is cancelled, so the
 * suspended caller stops waiting.
 */
package com.example.parkiti

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class RequestEmailVerificationCancelListener(
    private val continuation: CancellableContinuation<LoginResponse?>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        if (continuation.isActive) continuation.cancel()
    }
}

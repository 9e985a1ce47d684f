/*
 * Dialog click listener that cancels the suspended login request waiting on the dialog.
 */
package com.example.parkiti

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

class CancelOnClickListener(
    private val continuation: CancellableContinuation<LoginResponse?>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        // The isActive check skips a continuation that was already resumed or cancelled.
        if (continuation.isActive) continuation.cancel()
    }
}

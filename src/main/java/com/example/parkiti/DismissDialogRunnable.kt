/*
 * Runnable that dismisses the dialog, doing nothing once it is no longer showing.
 */
package com.example.parkiti

import android.app.AlertDialog

class DismissDialogRunnable(
    private val dialog: AlertDialog,
) : Runnable {
    override fun run() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}

/*
 * Passes the dialog's show event to MainActivity.onPhoneEditorShow, along with the dialog, the
 * phone input, its label and hint texts, the current value and the state holder.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

class PhoneEditorShowListener(
    @JvmField val dialog: AlertDialog,
    @JvmField val stateRef: Ref.IntRef,
    @JvmField val activity: MainActivity,
    @JvmField val labelText: String,
    @JvmField val hintText: String,
    @JvmField val currentValue: String,
    @JvmField val phoneInput: EditText
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onPhoneEditorShow(dialog, stateRef, activity, labelText, hintText, currentValue, phoneInput, dialogInterface)
    }
}

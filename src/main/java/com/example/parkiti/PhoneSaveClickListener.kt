/*
 * Forwards a click to MainActivity.onPhoneSaveClick, passing the captured state holder, dialog,
 * texts and phone input.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class PhoneSaveClickListener(
    @JvmField val stateRef: Ref.IntRef,
    @JvmField val activity: MainActivity,
    @JvmField val dialog: AlertDialog,
    @JvmField val labelText: String,
    @JvmField val hintText: String,
    @JvmField val currentValue: String,
    @JvmField val phoneInput: EditText
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onPhoneSaveClick(stateRef, activity, dialog, labelText, hintText, currentValue, phoneInput, view)
    }
}

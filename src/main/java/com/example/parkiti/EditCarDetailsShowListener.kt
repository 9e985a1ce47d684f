/*
 * Hands the dialog's show event to MainActivity.onEditCarDetailsShow, passing the dialog, the
 * three inputs with their matching layouts, the activity and the car key captured when the
 * listener was built.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EditCarDetailsShowListener(
    @JvmField val dialog: AlertDialog,
    @JvmField val plateInput: TextInputEditText,
    @JvmField val modelInput: TextInputEditText,
    @JvmField val colorInput: TextInputEditText,
    @JvmField val plateLayout: TextInputLayout,
    @JvmField val modelLayout: TextInputLayout,
    @JvmField val colorLayout: TextInputLayout,
    @JvmField val activity: MainActivity,
    @JvmField val carKey: String
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onEditCarDetailsShow(dialog, plateInput, modelInput, colorInput, plateLayout, modelLayout, colorLayout, activity, carKey, dialogInterface)
    }
}

package com.example.parkiti

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EditProfileClickListener(
    @JvmField val nameInput: TextInputEditText,
    @JvmField val emailInput: TextInputEditText,
    @JvmField val phoneInput: TextInputEditText,
    @JvmField val nameLayout: TextInputLayout,
    @JvmField val emailLayout: TextInputLayout,
    @JvmField val phoneLayout: TextInputLayout,
    @JvmField val saveButton: Button,
    @JvmField val cancelButton: Button,
    @JvmField val activity: MainActivity,
    @JvmField val accountOwnerKey: String,
    @JvmField val dialog: AlertDialog
) : View.OnClickListener {

    /**
     * accountOwnerKey is a String captured when the listener is built, so a later change elsewhere is
     * not seen here; the three input and layout pairs go in matching order.
     */
    override fun onClick(view: View) {
        MainActivity.onEditProfileClick(nameInput, emailInput, phoneInput, nameLayout, emailLayout, phoneLayout, saveButton, cancelButton, activity, accountOwnerKey, dialog, view)
    }
}

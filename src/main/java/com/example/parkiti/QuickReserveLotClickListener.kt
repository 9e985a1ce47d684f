/*
 * Forwards a click on a lot in the quick reserve flow to MainActivity.onQuickReserveLotClick. It
 * passes the selection holders, the text views to fill, both buttons and the preferences.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class QuickReserveLotClickListener(
    @JvmField val activity: MainActivity,
    @JvmField val selectedIndexRef: Ref.IntRef,
    @JvmField val selectedLotRef: Ref.ObjectRef<*>,
    @JvmField val lotNameText: TextView,
    @JvmField val lotDetailsText: TextView,
    @JvmField val confirmButton: MaterialButton,
    @JvmField val cancelButton: MaterialButton,
    @JvmField val selectedValueRef: Ref.ObjectRef<*>,
    @JvmField val preferences: SharedPreferences,
    @JvmField val summaryText: TextView,
    @JvmField val priceText: TextView,
    @JvmField val availabilityText: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onQuickReserveLotClick(activity, selectedIndexRef, selectedLotRef, lotNameText, lotDetailsText, confirmButton, cancelButton, selectedValueRef, preferences, summaryText, priceText, availabilityText, view)
    }
}

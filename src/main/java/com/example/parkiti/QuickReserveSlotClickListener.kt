/*
 * Forwards a click on a slot to MainActivity.onQuickReserveSlotClick, passing the slot view, the
 * shared selection holders, the title, subtitle and summary texts, the confirm button and the
 * container.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class QuickReserveSlotClickListener(
    @JvmField val slotView: View,
    @JvmField val selectedViewRef: Ref.ObjectRef<*>,
    @JvmField val activity: MainActivity,
    @JvmField val titleText: TextView,
    @JvmField val subtitleText: TextView,
    @JvmField val confirmButton: MaterialButton,
    @JvmField val selectedValueRef: Ref.ObjectRef<*>,
    @JvmField val selectedIndexRef: Ref.IntRef,
    @JvmField val container: LinearLayout,
    @JvmField val summaryText: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onQuickReserveSlotClick(slotView, selectedViewRef, activity, titleText, subtitleText, confirmButton, selectedValueRef, selectedIndexRef, container, summaryText, view)
    }
}

/*
 * Forwards a tap on one reservation option to MainActivity.onReservationOptionClick, passing that
 * option's index, the option list, the summary text and the shared selection holders.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ReservationOptionClickListener(
    @JvmField val selectedIndexRef: Ref.IntRef,
    @JvmField val index: Int,
    @JvmField val optionList: LinearLayout,
    @JvmField val selectedRef: Ref.ObjectRef<*>,
    @JvmField val summaryText: TextView,
    @JvmField val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onReservationOptionClick(selectedIndexRef, index, optionList, selectedRef, summaryText, activity, view)
    }
}

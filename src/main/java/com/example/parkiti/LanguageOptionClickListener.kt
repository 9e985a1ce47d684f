/*
 * On each click, hands this option's index, the shared selection holders, the option list, the
 * summary text, the activity and the clicked view to MainActivity.onLanguageOptionClick.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class LanguageOptionClickListener(
    @JvmField val selectedRef: Ref.ObjectRef<*>,
    @JvmField val index: Int,
    @JvmField val selectedIndexRef: Ref.IntRef,
    @JvmField val optionList: LinearLayout,
    @JvmField val summaryText: TextView,
    @JvmField val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Listeners built on the same Ref objects share them, so anything the handler writes into
        // them is seen by each of those listeners.
        MainActivity.onLanguageOptionClick(selectedRef, index, selectedIndexRef, optionList, summaryText, activity, view)
    }
}

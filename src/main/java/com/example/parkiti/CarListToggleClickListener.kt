/*
 * Forwards a click on the car list toggle to MainActivity.onCarListToggle, passing the views and
 * expanded flag captured at construction, followed by the clicked view.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class CarListToggleClickListener(
    @JvmField val expandedRef: Ref.BooleanRef,
    @JvmField val headerView: View,
    @JvmField val contentView: View,
    @JvmField val activity: MainActivity,
    @JvmField val titleText: TextView,
    @JvmField val carList: LinearLayout,
    @JvmField val confirmButton: MaterialButton,
    @JvmField val cancelButton: MaterialButton
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onCarListToggle(expandedRef, headerView, contentView, activity, titleText, carList, confirmButton, cancelButton, view)
    }
}

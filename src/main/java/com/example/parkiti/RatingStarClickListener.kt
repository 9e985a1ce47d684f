/*
 * Forwards a star tap to MainActivity.onRatingStarClick, passing this star's value, all star
 * views, the label, the active and inactive colors and the shared rating holder.
 */
package com.example.parkiti

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RatingStarClickListener(
    @JvmField val ratingRef: Ref.IntRef,
    @JvmField val starValue: Int,
    @JvmField val starViews: List<*>,
    @JvmField val ratingLabel: TextView,
    @JvmField val activity: MainActivity,
    @JvmField val activeColor: Int,
    @JvmField val inactiveColor: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onRatingStarClick(ratingRef, starValue, starViews, ratingLabel, activity, activeColor, inactiveColor, view)
    }
}

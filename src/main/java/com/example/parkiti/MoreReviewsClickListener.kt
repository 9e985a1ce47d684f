/*
 * Forwards a click on the more-reviews button to MainActivity.onMoreReviewsClick, passing the
 * place, its reviews and the card views captured at construction.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class MoreReviewsClickListener(
    @JvmField val activity: MainActivity,
    @JvmField val place: MainActivity.ParkingPlace,
    @JvmField val reviews: List<*>,
    @JvmField val card: MaterialCardView,
    @JvmField val reviewList: LinearLayout,
    @JvmField val moreButton: MaterialButton
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onMoreReviewsClick(activity, place, reviews, card, reviewList, moreButton, view)
    }
}

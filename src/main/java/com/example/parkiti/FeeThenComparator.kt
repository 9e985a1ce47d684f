/*
 * Adds a fee tiebreak after another comparator. Places that previous ranks equal are ordered by
 * ascending feeSortValue from the activity.
 */
package com.example.parkiti

import kotlin.comparisons.compareValues

internal class FeeThenComparator(
    private val previous: Comparator<MainActivity.ParkingPlace>,
    private val activity: MainActivity
) : Comparator<MainActivity.ParkingPlace> {
    override fun compare(a: MainActivity.ParkingPlace, b: MainActivity.ParkingPlace): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Places without a known fee sort last
        val fa = activity.feeSortValue(a) ?: Double.MAX_VALUE
        val fb = activity.feeSortValue(b) ?: Double.MAX_VALUE
        // Two places with null fees both become MAX_VALUE and compare equal.
        return compareValues(fa, fb)
    }
}

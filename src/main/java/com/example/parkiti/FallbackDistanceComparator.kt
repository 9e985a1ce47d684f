/*
 * Adds a distance tiebreak after another comparator. Places are ordered by ascending distance only
 * when the previous comparator returns 0, with unknown distances last.
 */
package com.example.parkiti

import kotlin.comparisons.compareValues

internal class FallbackDistanceComparator(
    private val previous: Comparator<MainActivity.ParkingPlace>
) : Comparator<MainActivity.ParkingPlace> {
    override fun compare(a: MainActivity.ParkingPlace, b: MainActivity.ParkingPlace): Int {
        val prev = previous.compare(a, b)
        // Any nonzero result from the earlier criterion decides the order outright.
        if (prev != 0) return prev
        // Negative distances are unknown and sort last
        val da = if (a.distanceMeters >= 0.0) a.distanceMeters else Double.MAX_VALUE
        val db = if (b.distanceMeters >= 0.0) b.distanceMeters else Double.MAX_VALUE
        return compareValues(da, db)
    }
}

/*
 * Orders parking places by ascending distance, with every place of unknown distance placed after
 * all places of known distance.
 */
package com.example.parkiti

import kotlin.comparisons.compareValues

internal class DistanceComparator : Comparator<MainActivity.ParkingPlace> {
    override fun compare(a: MainActivity.ParkingPlace, b: MainActivity.ParkingPlace): Int {
        // Negative distances are unknown and sort last
        val da = if (a.distanceMeters >= 0.0) a.distanceMeters else Double.MAX_VALUE
        val db = if (b.distanceMeters >= 0.0) b.distanceMeters else Double.MAX_VALUE
        // Two unknown distances both become MAX_VALUE and compare equal, e.g. -1 against -5 gives
        // 0.
        return compareValues(da, db)
    }
}

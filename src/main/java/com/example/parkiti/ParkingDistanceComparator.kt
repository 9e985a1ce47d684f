/*
 * Sorts parking places by ascending distance, and places with an unknown negative distance go
 * last.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace

class ParkingDistanceComparator : Comparator<ParkingPlace> {
        override fun compare(a: ParkingPlace, b: ParkingPlace): Int {
            // Example: a at 120.0 and b at -1.0 makes second MAX_VALUE, so a sorts first; two
            // negative distances compare equal.
            val first = if (a.distanceMeters >= 0) a.distanceMeters else Double.MAX_VALUE
            val second = if (b.distanceMeters >= 0) b.distanceMeters else Double.MAX_VALUE
            return first.compareTo(second)
        }
    }

package com.example.parkiti

// Breaks ties of the given comparator by route distance.
class RankRoutesThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // On a tie both values are cast to RoadRoute and the shorter distance sorts first; other
        // types throw ClassCastException.
        return compareValues((a as DirectionsActivity.RoadRoute).distanceMeters, (b as DirectionsActivity.RoadRoute).distanceMeters)
    }
}

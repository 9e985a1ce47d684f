package com.example.parkiti

// Breaks ties of the given comparator by route distance.
class RankRoutesThenByComparator(
    private val comparator: Comparator<DirectionsActivity.RoadRoute>
) : Comparator<DirectionsActivity.RoadRoute> {
    override fun compare(a: DirectionsActivity.RoadRoute, b: DirectionsActivity.RoadRoute): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // On a tie the shorter distance sorts first.
        return compareValues(a.distanceMeters, b.distanceMeters)
    }
}

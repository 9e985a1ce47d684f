package com.example.parkiti.ai

/**
 * Data class equality compares every field, including the reasons list and components map.
 */
data class ParkingRecommendation(
    val parkingId: String,
    val score: Double,
    val confidence: Double,
    val reasons: List<String>,
    val components: Map<String, Double>
)

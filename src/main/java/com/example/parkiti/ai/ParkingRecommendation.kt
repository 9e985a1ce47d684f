package com.example.parkiti.ai

/**
 * Data class equality compares every field, including the explanation list and score breakdown map.
 */
data class ParkingRecommendation(
    val parkingId: String,
    val score: Double,
    val confidence: Double,
    val explanation: List<String>,
    val scoreBreakdown: Map<String, Double>
)

/*
 * Bundles the scoring weights with default upper bounds of 10 km distance, 1800 seconds driving
 * time and 20 Dh price.
 */
package com.example.parkiti.ai

data class RecommendationConfig(
    val weights: RecommendationWeights = RecommendationWeights(),
    val distanceCeilingMeters: Double = 10_000.0,
    val drivingTimeCeilingSeconds: Double = 30.0 * 60.0,
    val priceCeilingDh: Double = 20.0
)

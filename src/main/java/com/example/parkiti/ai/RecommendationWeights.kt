/*
 * Holds seven scoring weights whose defaults sum to 1.0; construction throws
 * IllegalArgumentException for any set that does not sum to 1.0.
 */
package com.example.parkiti.ai

import kotlin.math.abs

data class RecommendationWeights(
    val currentAvailability: Double = 0.25,
    val predictedAvailability: Double = 0.20,
    val distance: Double = 0.20,
    val price: Double = 0.10,
    val drivingTime: Double = 0.05,
    val saturationRisk: Double = 0.10,
    val dataFreshness: Double = 0.10
) {
    init {
        val total = currentAvailability +
            predictedAvailability +
            distance +
            price +
            drivingTime +
            saturationRisk +
            dataFreshness

        // The 0.0001 tolerance absorbs floating-point rounding, since adding decimals such as 0.25
        // and 0.20 may not give exactly 1.0.
        require(abs(total - 1.0) < 0.0001) {
            "Recommendation weights must total 1.0"
        }
    }
}

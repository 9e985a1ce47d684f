/*
 * Carries one parking option's input values, where any measurement may be null, alongside a
 * required saturation risk and data status.
 */
package com.example.parkiti.ai

data class ParkingRecommendationCandidate(
    val parkingId: String,
    val distanceMeters: Double?,
    val currentAvailable: Int?,
    val totalSpaces: Int?,
    val predictedAvailable: Int?,
    val pricePerHour: Double?,
    val estimatedDrivingSeconds: Int?,
    val saturationRisk: SaturationRisk,
    val dataStatus: ParkingDataStatus
)

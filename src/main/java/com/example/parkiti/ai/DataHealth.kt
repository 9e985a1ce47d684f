/*
 * Pairs a parking data status with its age and anomaly details.
 */
package com.example.parkiti.ai

data class DataHealth(
    val status: ParkingDataStatus,
    val ageMinutes: Long?,
    val anomalyReason: String? = null,
    val anomalyCount: Int = 0
)

/*
 * Records one parking's space counts at an observation time, with an optional suspicion note.
 */
package com.example.parkiti.ai

data class AvailabilitySample(
    val parkingId: String,
    val observedAtMs: Long,
    val sourceUpdatedAtMs: Long?,
    val totalSpaces: Int,
    val availableSpaces: Int,
    val occupiedSpaces: Int,
    val dayOfWeek: Int,
    val hourOfDay: Int,
    val suspiciousReason: String? = null
)

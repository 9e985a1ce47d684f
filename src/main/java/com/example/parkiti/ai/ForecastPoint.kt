/*
 * Holds one predicted availability count at a timestamp, with its confidence.
 */
package com.example.parkiti.ai

data class ForecastPoint(
    val timestampMs: Long,
    val availableSpaces: Int,
    val confidence: Double
)

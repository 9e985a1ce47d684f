package com.example.parkiti.ai

/** Configuration for the availability forecaster. */
data class PredictionConfig(
    val minimumSamples: Int = 12,
    val minimumHourlyBucketSamples: Int = 3,
    val minimumTrendWindowMs: Long = 2 * 60 * 60 * 1_000L,
    val forecastHours: Int = 3,
    val staleAfterMinutes: Long = 30,
    val suspiciousJumpWindowMinutes: Long = 5,
    val suspiciousJumpRatio: Double = 0.35,
    val suspiciousJumpMinimumSpaces: Int = 10
)

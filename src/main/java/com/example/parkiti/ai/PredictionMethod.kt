/*
 * Labels how an availability forecast was produced, or that data was insufficient.
 */
package com.example.parkiti.ai

enum class PredictionMethod {
    HISTORICAL_HOURLY_AVERAGE,
    RECENT_LINEAR_TREND,
    INSUFFICIENT_DATA
}

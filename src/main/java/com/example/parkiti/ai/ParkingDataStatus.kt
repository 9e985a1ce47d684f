package com.example.parkiti.ai

/**
 * How far a parking's availability figures can be trusted.
 */
enum class ParkingDataStatus {
    FRESH,
    STALE,
    SUSPICIOUS,
    UNKNOWN
}

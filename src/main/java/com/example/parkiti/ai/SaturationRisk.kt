package com.example.parkiti.ai

/**
 * Qualitative saturation-risk labels.
 */
enum class SaturationRisk {
    LOW,
    MEDIUM,
    HIGH,
    /**
     * Declared last, so its ordinal is above HIGH in ordinal comparisons.
     */
    UNKNOWN
}

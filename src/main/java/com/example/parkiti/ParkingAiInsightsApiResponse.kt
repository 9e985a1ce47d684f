/*
 * Holds AI insight output as an untyped key-value map with its generation time.
 */
package com.example.parkiti

data class ParkingAiInsightsApiResponse(
    val data: Map<String, Any?> = emptyMap(),
    val generatedAt: String? = null
)

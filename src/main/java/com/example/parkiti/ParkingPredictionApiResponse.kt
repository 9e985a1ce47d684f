/*
 * Carries a lot's forecast: method, saturation risk, data status, untyped prediction rows and a
 * message.
 */
package com.example.parkiti

data class ParkingPredictionApiResponse(
    val parkingId: Int? = null,
    val generatedAt: String? = null,
    val method: String? = null,
    val saturationRisk: String? = null,
    val dataStatus: String? = null,
    val predictions: List<Map<String, Any?>> = emptyList(),
    val message: String? = null
)

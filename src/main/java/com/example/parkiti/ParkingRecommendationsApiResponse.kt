/*
 * Wraps untyped recommendation entries with their generation time; a missing data key leaves the
 * list empty.
 */
package com.example.parkiti

data class ParkingRecommendationsApiResponse(
    val data: List<Map<String, Any?>> = emptyList(),
    val generatedAt: String? = null
)

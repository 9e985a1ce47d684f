package com.example.parkiti.ai

data class ParkingPrediction(
    val points: List<ForecastPoint>,
    val saturationRisk: SaturationRisk,
    val peakStartHour: Int?,
    val method: PredictionMethod,
    val sampleCount: Int,
    val requiredSampleCount: Int,
    val explanation: String
) {
    /**
     * Both conditions needed: non-empty points still count as unavailable under INSUFFICIENT_DATA.
     */
    val isAvailable: Boolean get() = points.isNotEmpty() && method != PredictionMethod.INSUFFICIENT_DATA
}

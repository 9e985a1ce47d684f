package com.example.parkiti.ai

data class ParkingPrediction(
    val forecast: List<ForecastPoint>,
    val saturationRisk: SaturationRisk,
    val predictedPeakHour: Int?,
    val method: PredictionMethod,
    val samplesUsed: Int,
    val requiredSamples: Int,
    val explanation: String
) {
    /**
     * Both conditions needed: a non-empty forecast still count as unavailable under INSUFFICIENT_DATA.
     */
    val isAvailable: Boolean get() = forecast.isNotEmpty() && method != PredictionMethod.INSUFFICIENT_DATA
}

/*
 * Turns parking candidates into ranked recommendations. Each valid input (availability,
 * prediction, distance, price, driving time, saturation risk, data freshness) becomes a 0–1
 * sub-score paired with its configured weight. The score is the weighted mean of only the
 * sub-scores present, and confidence is their summed weight clipped to 0–1. Candidates with no
 * usable input are dropped before sorting.
 */
package com.example.parkiti.ai

/**
 * Explainable recommender. It scores and ranks the given parking candidates;
 * it never invents or returns synthetic parking locations.
 */
class ParkingRecommendationEngine(
    private val config: RecommendationConfig = RecommendationConfig()
) {
    /**
     * Ties are broken by distance, then higher confidence, then parking id, so equal inputs always
     * give the same order.
     */
    fun rank(candidates: List<ParkingRecommendationCandidate>): List<ParkingRecommendation> {
        return candidates
            .mapNotNull { candidate -> score(candidate)?.let { candidate to it } }
            .sortedWith(
                compareByDescending<Pair<ParkingRecommendationCandidate, ParkingRecommendation>> { it.second.score }
                    .thenBy {
                        // The score already weighs distance, so distance only breaks ties between
                        // equal scores; a missing, negative or non-finite distance sorts last.
                        it.first.distanceMeters?.takeIf { distance -> distance >= 0.0 && distance.isFinite() } ?: Double.MAX_VALUE
                    }
                    .thenByDescending { it.second.confidence }
                    .thenBy { it.second.parkingId }
            )
            .map { it.second }
    }

    /**
     * Null when the list is empty or no candidate has any usable input.
     */
    fun best(candidates: List<ParkingRecommendationCandidate>): ParkingRecommendation? = rank(candidates).firstOrNull()

    /**
     * Missing or invalid inputs are left out rather than scored as zero, so they lower confidence
     * but not the score.
     */
    private fun score(candidate: ParkingRecommendationCandidate): ParkingRecommendation? {
        val components = mutableMapOf<String, Pair<Double, Double>>()

        // A null or non-positive total is treated as absent, which guards both ratios against
        // division by zero.
        val total = candidate.totalSpaces?.takeIf { it > 0 }
        if (total != null && candidate.currentAvailable != null) {
            // Out-of-range counts are clamped first: 150 available of 100 gives 1.0, and -5 gives
            // 0.0.
            val availableRatio = candidate.currentAvailable.coerceIn(0, total).toDouble() / total
            components["availability"] = availableRatio to config.weights.currentAvailability
        }
        if (total != null && candidate.predictedAvailable != null) {
            val predictedRatio = candidate.predictedAvailable.coerceIn(0, total).toDouble() / total
            components["prediction"] = predictedRatio to config.weights.predictedAvailability
        }

        // Distance, price and driving time fall linearly to zero at their ceilings; with a 2000 m
        // ceiling, 500 m scores 0.75.
        candidate.distanceMeters?.takeIf { it >= 0.0 && it.isFinite() }?.let { distance ->
            components["distance"] = (1.0 - distance / config.distanceCeilingMeters).coerceIn(0.0, 1.0) to config.weights.distance
        }
        candidate.pricePerHour?.takeIf { it >= 0.0 && it.isFinite() }?.let { price ->
            components["price"] = (1.0 - price / config.priceCeilingDh).coerceIn(0.0, 1.0) to config.weights.price
        }
        candidate.estimatedDrivingSeconds?.takeIf { it >= 0 }?.let { seconds ->
            components["driving_time"] = (1.0 - seconds.toDouble() / config.drivingTimeCeilingSeconds).coerceIn(0.0, 1.0) to config.weights.drivingTime
        }

        saturationScore(candidate.saturationRisk)?.let { components["saturation"] = it to config.weights.saturationRisk }
        freshnessScore(candidate.dataStatus)?.let { components["freshness"] = it to config.weights.dataFreshness }

        if (components.isEmpty()) return null
        val totalWeight = components.values.sumOf { it.second }
        // For example, availability 0.8 at weight 0.3 and distance 0.5 at weight 0.2 give (0.24 +
        // 0.1) / 0.5 = 0.68, with confidence 0.5.
        val weightedScore = components.values.sumOf { (score, weight) -> score * weight } / totalWeight

        return ParkingRecommendation(
            parkingId = candidate.parkingId,
            score = weightedScore.coerceIn(0.0, 1.0),
            confidence = totalWeight.coerceIn(0.0, 1.0),
            explanation = recommendationReasons(candidate),
            scoreBreakdown = components.mapValues { it.value.first }
        )
    }

    /**
     * UNKNOWN yields null so the component is omitted instead of being scored.
     */
    private fun saturationScore(risk: SaturationRisk): Double? = when (risk) {
        SaturationRisk.LOW -> 1.0
        SaturationRisk.MEDIUM -> 0.5
        SaturationRisk.HIGH -> 0.0
        SaturationRisk.UNKNOWN -> null
    }

    private fun freshnessScore(status: ParkingDataStatus): Double? = when (status) {
        ParkingDataStatus.FRESH -> 1.0
        ParkingDataStatus.STALE -> 0.2
        ParkingDataStatus.SUSPICIOUS -> 0.0
        ParkingDataStatus.UNKNOWN -> null
    }

    /**
     * Checks run in a fixed order and only the first two matches are kept, so availability (at
     * least 30 of 100 spaces free) outranks later reasons.
     */
    private fun recommendationReasons(candidate: ParkingRecommendationCandidate): List<String> {
        val reasons = mutableListOf<String>()
        val total = candidate.totalSpaces
        val available = candidate.currentAvailable
        if (total != null && total > 0 && available != null && available.toDouble() / total >= 0.30) {
            reasons += "bonne disponibilité actuelle"
        }
        if (candidate.saturationRisk == SaturationRisk.LOW) reasons += "faible risque de saturation"
        candidate.distanceMeters?.let { if (it <= 1_500.0) reasons += "proche de votre position" }
        candidate.pricePerHour?.let { if (it <= 5.0) reasons += "tarif avantageux" }
        if (candidate.dataStatus == ParkingDataStatus.FRESH) reasons += "données récentes"
        return reasons.take(2).ifEmpty { listOf("meilleur équilibre selon les données disponibles") }
    }
}

/*
 * Turns availability samples into an hourly forecast of free spaces, a saturation risk and a
 * busiest hour, and separately flags implausible jumps between readings. predict drops unusable
 * samples, sorts the rest by time, then tries a recency-weighted average of past readings taken at
 * the same weekday and hour. Only if that fails to cover every forecast hour does it fall back to
 * a least-squares line over the last eight hours. Either path must yield exactly
 * config.forecastHours points, or the result becomes an INSUFFICIENT_DATA prediction. Calendar
 * fields are read in the injected time zone and compared with the samples' stored dayOfWeek and
 * hourOfDay, so the two only line up when both use the same zone.
 */
package com.example.parkiti.ai

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class ParkingPredictionService(
    private val config: PredictionConfig = PredictionConfig(),
    private val timeZone: TimeZone = TimeZone.getTimeZone("GMT")
) {

    fun predict(
        samples: List<AvailabilitySample>,
        nowMs: Long = System.currentTimeMillis()
    ): ParkingPrediction {

        // Keeps samples with no suspiciousReason, a positive capacity, a count within capacity and
        // a timestamp not after nowMs; the ascending sort is what makes last() below the newest
        // reading.
        val usableSamples = samples
            .asSequence()
            .filter { it.suspiciousReason == null }
            .filter { it.totalSpaces > 0 }
            .filter { it.availableSpaces in 0..it.totalSpaces }
            .filter { it.observedAtMs <= nowMs }
            .sortedBy { it.observedAtMs }
            .toList()

        if (usableSamples.size < config.minimumSamples) {
            return insufficientData(usableSamples.size)
        }

        // Capacity comes from the newest sample and is used for every ratio and clamp, even if
        // older samples recorded a different capacity.
        val totalSpaces = usableSamples.last().totalSpaces
        val historicalForecast = buildHistoricalForecast(
            samples = usableSamples,
            totalSpaces = totalSpaces,
            nowMs = nowMs
        )

        val forecast: Pair<List<ForecastPoint>, PredictionMethod>

        // The historical builder omits hours without enough samples, so a shorter list means at
        // least one hour had no bucket and the whole forecast switches method.
        if (historicalForecast.size == config.forecastHours) {

            forecast = historicalForecast to PredictionMethod.HISTORICAL_HOURLY_AVERAGE

        } else {

            val trendForecast = buildTrendForecast(
                samples = usableSamples,
                totalSpaces = totalSpaces,
                nowMs = nowMs
            )

            if (trendForecast.size != config.forecastHours) {
                return insufficientData(usableSamples.size)
            }

            forecast = trendForecast to PredictionMethod.RECENT_LINEAR_TREND
        }

        val predictedRatios = forecast.first.map { point ->
            point.availableSpaces.toDouble() / totalSpaces.toDouble()
        }

        // Risk follows the worst hour: with 200 spaces and a lowest prediction of 50, the ratio
        // 0.25 gives MEDIUM.
        val lowestRatio = predictedRatios.minOf { it }

        val saturationRisk = when {
            lowestRatio <= 0.10 -> SaturationRisk.HIGH
            lowestRatio <= 0.30 -> SaturationRisk.MEDIUM
            else -> SaturationRisk.LOW
        }

        // The peak hour uses all usable samples, whichever method produced the forecast.
        val peakHour = estimatePeakHour(usableSamples)

        val explanation = when (forecast.second) {
            PredictionMethod.HISTORICAL_HOURLY_AVERAGE -> {
                "Moyenne pondérée des relevés historiques observés à la même heure."
            }
            PredictionMethod.RECENT_LINEAR_TREND -> {
                "Tendance linéaire transparente calculée sur les relevés récents."
            }
            PredictionMethod.INSUFFICIENT_DATA -> ""
        }

        return ParkingPrediction(
            forecast = forecast.first,
            saturationRisk = saturationRisk,
            predictedPeakHour = peakHour,
            method = forecast.second,
            samplesUsed = usableSamples.size,
            requiredSamples = config.minimumSamples,
            explanation = explanation
        )
    }

    private fun buildHistoricalForecast(
        samples: List<AvailabilitySample>,
        totalSpaces: Int,
        nowMs: Long
    ): List<ForecastPoint> {

        // mapNotNull drops hours that cannot be estimated instead of filling them.
        return (1..config.forecastHours).mapNotNull { offset ->

            val targetMs = nowMs + offset * 60L * 60L * 1_000L

            val calendar = Calendar.getInstance(timeZone).apply {
                timeInMillis = targetMs
            }

            // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: Monday (2) gives
            // (2+5)%7+1 = 1, and Sunday (1) gives 6%7+1 = 7.
            val aiDayOfWeek = (
                (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            )

            val hour = calendar.get(Calendar.HOUR_OF_DAY)

            val sameHourSamples = samples.filter { sample ->
                sample.dayOfWeek == aiDayOfWeek &&
                    sample.hourOfDay == hour
            }

            // If the exact weekday/hour bucket is too small, the same hour on any weekday is used,
            // but it needs one more sample; otherwise this hour is skipped.
            val selectedSamples =
                if (sameHourSamples.size >= config.minimumHourlyBucketSamples) {

                    sameHourSamples

                } else {

                    samples
                        .filter { sample -> sample.hourOfDay == hour }
                        .takeIf {
                            it.size >= config.minimumHourlyBucketSamples + 1
                        }
                        ?: return@mapNotNull null
                }

            val weightedSamples = selectedSamples.map { sample ->

                val ageDays = (
                    nowMs - sample.observedAtMs
                )
                    .coerceAtLeast(0L)
                    .toDouble() / 86_400_000.0

                // The weight decays with age: a fresh sample weighs 1.0, a 7-day-old one 0.5 and a
                // 21-day-old one 0.25.
                val weight = 1.0 / (1.0 + ageDays / 7.0)

                Pair(
                    sample.availableSpaces * weight,
                    weight
                )
            }

            val weightedAverage =
                weightedSamples.sumOf { it.first } /
                    weightedSamples.sumOf { it.second }

            val predictedAvailableSpaces =
                weightedAverage.roundToInt()
                    .coerceIn(0, totalSpaces)

            // Confidence grows with sample count: 5 samples give 0.55 + 0.10 = 0.65, and 20 or
            // more would give 0.95, capped at 0.90.
            val confidence = (
                0.55 +
                    (
                        selectedSamples
                            .size
                            .coerceAtMost(20) / 50.0
                    )
                ).coerceAtMost(0.90)

            ForecastPoint(
                timestampMs = targetMs,
                availableSpaces = predictedAvailableSpaces,
                confidence = confidence
            )
        }
    }

    private fun buildTrendForecast(
        samples: List<AvailabilitySample>,
        totalSpaces: Int,
        nowMs: Long
    ): List<ForecastPoint> {

        // Only the last eight hours count; because the input is sorted, first and last bound the
        // time window.
        val recentSamples = samples.filter {
            nowMs - it.observedAtMs <= 8 * 60L * 60L * 1_000L
        }

        if (recentSamples.size < config.minimumSamples) {
            return emptyList()
        }

        val windowMs =
            recentSamples.last().observedAtMs -
                recentSamples.first().observedAtMs

        // The recent readings must span at least minimumTrendWindowMs, so that a burst of
        // near-simultaneous readings yields no slope.
        if (windowMs < config.minimumTrendWindowMs) {
            return emptyList()
        }

        val origin = recentSamples.first().observedAtMs.toDouble()

        // x is hours since the first recent sample, so the slope is in spaces per hour.
        val x = recentSamples.map { sample ->
            (sample.observedAtMs - origin) / 3_600_000.0
        }

        val y = recentSamples.map { sample ->
            sample.availableSpaces.toDouble()
        }

        val meanX = x.average()
        val meanY = y.average()

        val denominator = x.sumOf {
            (it - meanX) * (it - meanX)
        }

        // The denominator is zero when every x is equal, which would make the slope a division by
        // zero.
        if (denominator == 0.0) {
            return emptyList()
        }

        val numerator = x.indices.sumOf { index ->
            (x[index] - meanX) * (y[index] - meanY)
        }

        // The slope is limited to half the capacity per hour, for example ±50 for 100 spaces.
        val slope =
            (numerator / denominator)
                .coerceIn(
                    -(totalSpaces / 2.0),
                    totalSpaces / 2.0
                )

        val currentAvailability =
            recentSamples.last().availableSpaces.toDouble()

        // The line is extrapolated from the latest observed value, not the regression intercept:
        // current 40 with slope -6 gives 34 after one hour and 22 after three, clamped to
        // 0..totalSpaces. The fixed confidence of 0.45 stays below the historical minimum of 0.55.
        return (1..config.forecastHours).map { offset ->

            val predictedValue = (
                currentAvailability +
                    slope * offset
                )
                .roundToInt()
                .coerceIn(0, totalSpaces)

            ForecastPoint(
                timestampMs = nowMs + offset * 60L * 60L * 1_000L,
                availableSpaces = predictedValue,
                confidence = 0.45
            )
        }
    }

    private fun estimatePeakHour(
        samples: List<AvailabilitySample>
    ): Int? {

        // Hours with fewer than two samples are ignored. On a tie, maxByOrNull keeps the hour that
        // first appears in the time-sorted samples. The result is null when no hour qualifies.
        return samples
            .groupBy { it.hourOfDay }
            .mapValues { (_, values) ->

                if (values.size < 2) {
                    null
                } else {
                    values.map { sample ->
                        sample.occupiedSpaces.toDouble() /
                            sample.totalSpaces.toDouble()
                    }.average()
                }
            }
            .mapNotNull { (hour, occupancy) ->
                occupancy?.let { hour to it }
            }
            .maxByOrNull { (_, occupancy) ->
                occupancy
            }
            ?.first
    }

    private fun insufficientData(
        sampleCount: Int
    ): ParkingPrediction {

        // The explanation reports progress as valid samples over minimumSamples, for example
        // 12/24.
        return ParkingPrediction(
            forecast = emptyList(),
            saturationRisk = SaturationRisk.UNKNOWN,
            predictedPeakHour = null,
            method = PredictionMethod.INSUFFICIENT_DATA,
            samplesUsed = sampleCount,
            requiredSamples = config.minimumSamples,
            explanation =
                "Collecte en cours : " +
                    "$sampleCount/${config.minimumSamples} " +
                    "relevés valides."
        )
    }

    /**
     * Détecte un saut suspicieux.
     *
     * Cette méthode n'appelle jamais l'IA.
     * Elle applique une logique simple et auditable.
     */
    fun detectSuspiciousJump(
        previous: AvailabilitySample?,
        availableSpaces: Int,
        totalSpaces: Int,
        observedAtMs: Long
    ): String? {

        // This range check runs before the previous sample is consulted, so it applies to the
        // first reading too.
        if (
            totalSpaces <= 0 ||
            availableSpaces !in 0..totalSpaces
        ) {
            return "Le nombre de places reçu est incohérent avec la capacité."
        }

        // Without an earlier reading there is nothing to compare against.
        if (previous == null) {
            return null
        }

        // abs tolerates out-of-order timestamps, and integer division truncates: 90 seconds counts
        // as 1 minute and 59 seconds as 0.
        val elapsedMinutes = abs(
            observedAtMs - previous.observedAtMs
        ) / 60_000L

        // The threshold is the larger of a fixed minimum and a share of capacity: with 200 spaces
        // and a ratio of 0.25 it is 50 unless the minimum is higher.
        val threshold = max(
            config.suspiciousJumpMinimumSpaces,
            (
                totalSpaces *
                    config.suspiciousJumpRatio
                ).roundToInt()
        )

        val delta = abs(
            availableSpaces -
                previous.availableSpaces
        )

        // A reading is flagged only when the change is both quick and large. The message shows at
        // least 1 minute, so a gap truncated to 0 never reads "0 min".
        return if (
            elapsedMinutes <=
            config.suspiciousJumpWindowMinutes &&
            delta >= threshold
        ) {
            "Variation inhabituelle de $delta places " +
                "en ${max(1L, elapsedMinutes)} min."
        } else {
            null
        }
    }
}

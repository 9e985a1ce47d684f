/*
 * Checks the prediction, anomaly and ranking logic of the ai package directly, then once end to
 * end through the driver screen. The unit tests feed hand-built AvailabilitySample lists to
 * ParkingPredictionService at a fixed clock. They compare the chosen method, the forecast counts,
 * the risk and the message texts. The ranking test compares the order and the reasons that
 * ParkingRecommendationEngine gives. The last test writes readings through the API, simulates the
 * driver's position and reads the recommendation text shown to the driver.
 */
package com.example.parkiti

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.example.parkiti.AppTestSupport.click
import com.example.parkiti.AppTestSupport.idleUntil
import com.example.parkiti.AppTestSupport.text
import com.example.parkiti.ai.AvailabilitySample
import com.example.parkiti.ai.ParkingDataStatus
import com.example.parkiti.ai.ParkingPredictionService
import com.example.parkiti.ai.ParkingRecommendationCandidate
import com.example.parkiti.ai.ParkingRecommendationEngine
import com.example.parkiti.ai.PredictionMethod
import com.example.parkiti.ai.SaturationRisk
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntelligenceTest {
    /**
     * One hour in milliseconds; every sample time is an offset from the fixed now.
     */
    private val hour = 3_600_000L
    private val now = 1_765_000_000_000L
    private val service = ParkingPredictionService()

    /**
     * Builds a reading for parking "p". Occupied is total minus available, and both timestamps are
     * the same instant.
     */
    private fun sample(at: Long, available: Int, total: Int = 100): AvailabilitySample {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = at }
        // Calendar numbers Sunday 1 and Monday 2. (d + 5) % 7 + 1 maps Monday to 1 and Sunday to
        // (1 + 5) % 7 + 1 = 7. The hour is taken in GMT.
        return AvailabilitySample("p", at, at, total, available, total - available,
            (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, calendar.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun predictsFromTheSameHourLastWeeksThenFromTheTrendAndNotFromTooFewReadings() {
        // Three past weeks at each of the next three hours: 30, 40 and 60 places, whatever the week.
        val weekly = (1..3).flatMap { week -> (1..3).map { offset -> sample(now + offset * hour - week * 7 * 24 * hour, listOf(30, 40, 60)[offset - 1]) } }
        // Nine weekly readings plus three recent ones at 50, half an hour apart, make twelve. The
        // forecast follows the weekly values, not the recent 50.
        val history = service.predict(weekly + (1..3).map { sample(now - it * hour / 2, 50) }, now)
        assertEquals(PredictionMethod.HISTORICAL_HOURLY_AVERAGE, history.method)
        assertEquals(listOf(30, 40, 60), history.forecast.map { it.availableSpaces })
        assertEquals(SaturationRisk.MEDIUM, history.saturationRisk)

        // Twelve readings over the last three hours losing 8 places an hour.
        val trend = service.predict((0..11).map { sample(now - (11 - it) * hour / 4, 50 - it * 2) }, now)
        assertEquals(PredictionMethod.RECENT_LINEAR_TREND, trend.method)
        assertEquals(listOf(20, 12, 4), trend.forecast.map { it.availableSpaces })
        assertEquals(SaturationRisk.HIGH, trend.saturationRisk)

        // Five hourly readings are too few; the message reports them against the twelve required.
        val few = service.predict((0..4).map { sample(now - it * hour, 50) }, now)
        assertEquals(PredictionMethod.INSUFFICIENT_DATA, few.method)
        assertEquals("Collecte en cours : 5/12 relevés valides.", few.explanation)
    }

    @Test
    fun flagsSuspiciousJumpsAndImpossibleCounts() {
        val previous = sample(now, 150, total = 200)
        // From 150 down to 60 is a drop of 90 places. In 2 minutes that is flagged, but over 10
        // minutes it is not. A 5-place drop in 1 minute is not flagged either.
        assertEquals("Variation inhabituelle de 90 places en 2 min.", service.detectSuspiciousJump(previous, 60, 200, now + 120_000))
        assertNull(service.detectSuspiciousJump(previous, 60, 200, now + 10 * 60_000))
        assertNull(service.detectSuspiciousJump(previous, 145, 200, now + 60_000))
        // With no previous reading, 210 available against a capacity of 200 is reported as
        // inconsistent.
        assertEquals("Le nombre de places reçu est incohérent avec la capacité.", service.detectSuspiciousJump(null, 210, 200, now))
    }

    @Test
    fun ranksByScoreSoAFreeFreshParkingPassesANearerFullOneWithItsReasons() {
        // Every candidate has a capacity of 100 and no predicted count or driving time. Only
        // distance, current places, price, risk and status differ.
        fun candidate(id: String, distance: Double?, available: Int, price: Double, risk: SaturationRisk, status: ParkingDataStatus) =
            ParkingRecommendationCandidate(id, distance, available, 100, null, price, null, risk, status)
        val ranked = ParkingRecommendationEngine().rank(listOf(
            candidate("unknown", null, 90, 2.0, SaturationRisk.LOW, ParkingDataStatus.FRESH),
            candidate("full", 2_000.0, 5, 15.0, SaturationRisk.HIGH, ParkingDataStatus.STALE),
            candidate("good", 500.0, 80, 4.0, SaturationRisk.LOW, ParkingDataStatus.FRESH),
            candidate("near", 200.0, 10, 10.0, SaturationRisk.MEDIUM, ParkingDataStatus.SUSPICIOUS)
        ))
        // The parking with unknown distance ranks first on its 90 free places, low price, low risk
        // and fresh data. The nearly full, stale parking 2 km away ranks last and gets only the
        // generic reason.
        assertEquals(listOf("unknown", "good", "near", "full"), ranked.map { it.parkingId })
        assertEquals(listOf("bonne disponibilité actuelle", "faible risque de saturation"), ranked[1].explanation)
        assertEquals(listOf("proche de votre position"), ranked[2].explanation)
        assertEquals(listOf("meilleur équilibre selon les données disponibles"), ranked[3].explanation)
    }

    @Test
    fun driversListShowsTheRecommendationComputedFromTheReadings() {
        val token = AppTestSupport.guardianToken()
        // The same latitude is used for the parking and for the simulated position, so the
        // expected distance is 0 m.
        val latitude = 30.0 + (System.nanoTime() % 1000) / 1000.0
        val name = "Conseil${System.nanoTime()}"
        val id = AppTestSupport.parking(name, 3.0, latitude, -9.0, total = 20, token = token)
        // Timestamps are written in GMT, in the "yyyy-MM-dd HH:mm:ss" form that BackendStandIn
        // parses observed_at with.
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        runBlocking {
            (0..11).forEach {
                // Twelve readings, 15 minutes apart up to now, each at 18 of 20 places. The
                // expected text reports 18 places in one hour.
                ParkitiApiClient.service.createAvailabilityHistory("Bearer $token", mapOf("parking_id" to id, "total" to 20, "available" to 18,
                    "occupied" to 2, "observed_at" to format.format(Date(System.currentTimeMillis() - (11 - it) * hour / 4))))
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Removing the stored api_token makes this first start run without a signed-in user.
        AppTestSupport.preferences().edit().remove("api_token").commit()
        val activity = AppTestSupport.start()
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The nearest filter is chosen before the location arrives. The driver session signed in
        // afterwards is the one whose text is checked.
        activity.click(R.id.filterNearest)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = -9.0 })
        AppTestSupport.signIn("driver").let { driver ->
            idleUntil { driver.text(R.id.textNearestParkingName).contains(name) }
            assertEquals("Meilleur choix Parky : $name (0 m)\nPourquoi : bonne disponibilité actuelle et faible risque de saturation\nPlaces prévues dans 1 h : 18",
                driver.text(R.id.textNearestParkingName))
        }
    }
}

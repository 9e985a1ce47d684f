/*
 * Declares the backend endpoints as a Retrofit interface, each routed through index.php with a
 * resource query value that picks the action. Some calls are public and others take an
 * Authorization header, whose value is sent exactly as the caller passes it. Methods returning a
 * model type hand back the parsed body and throw on a non-2xx status. Methods returning Response
 * leave the status and body checks to the caller. ParkitiApiClient builds the implementation, so
 * the retries and timeouts for these calls are set there.
 */
package com.example.parkiti

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit resolves each relative path below against this base, which must end with a slash; the
 * client uses it unless the parkiti.api.url system property is set.
 */
const val API_URL = "https://parking-backend.example/api/"
const val ADMIN_URL = "https://parking-backend.example/admin/"

interface ParkitiApi {
    @GET("index.php?resource=parkings")
    suspend fun getParkings(): ParkingResponse

    /**
     * Uses the same resource as getParkings; only the Authorization header differs.
     */
    @GET("index.php?resource=parkings")
    suspend fun getParkingsAuthenticated(@Header("Authorization") token: String): ParkingResponse

    /**
     * Gson fills untyped maps with its default types, so a JSON number such as 3 arrives as the
     * Double 3.0.
     */
    @GET("index.php?resource=guards")
    suspend fun getGuards(): List<Map<String, Any>>

    /**
     * Retrofit appends these after the resource value, and a null coordinate is left out of the
     * query string entirely.
     */
    @GET("index.php?resource=parking-recommendations")
    suspend fun getParkingRecommendations(
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?
    ): ParkingRecommendationsApiResponse

    @GET("index.php?resource=parking-prediction")
    suspend fun getParkingPrediction(
        @Query("parking_id") parkingId: Int
    ): ParkingPredictionApiResponse

    @GET("index.php?resource=parking-ai-insights")
    suspend fun getParkingAiInsights(
        @Header("Authorization") token: String,
        @Query("parking_id") parkingId: Int
    ): ParkingAiInsightsApiResponse

    @POST("index.php?resource=parking-status-public")
    suspend fun updateParkingPublic(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=reservations-public")
    suspend fun createReservationPublic(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    /**
     * ParkitiApiClient resends this POST up to three times on network errors because its resource
     * is auth; customer-login gets the same treatment.
     */
    @POST("index.php?resource=auth")
    suspend fun login(
        @Body body: Map<String, String>
    ): LoginResponse

    @POST("index.php?resource=register")
    suspend fun register(
        @Body body: Map<String, String>
    ): LoginResponse

    @POST("index.php?resource=customer-login")
    suspend fun customerLogin(
        @Body body: Map<String, String>
    ): LoginResponse

    @POST("index.php?resource=parking")
    suspend fun createParking(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-update")
    suspend fun updateParkingDetails(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-status")
    suspend fun updateParking(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @GET("index.php?resource=reservations")
    suspend fun getReservations(
        @Header("Authorization") token: String
    ): ReservationsResponse

    @GET("index.php?resource=my-reservations")
    suspend fun getMyReservations(
        @Header("Authorization") token: String
    ): ReservationsResponse

    @POST("index.php?resource=reservations")
    suspend fun createReservation(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any?>>

    @POST("index.php?resource=send-email-verification")
    suspend fun sendEmailVerificationCode(
        @Body body: Map<String, String>
    ): Response<Map<String, Any?>>

    @POST("index.php?resource=verify-email")
    suspend fun verifyEmail(
        @Body body: Map<String, String>
    ): LoginResponse

    @POST("index.php?resource=ratings")
    suspend fun createRating(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=confirm-arrival")
    suspend fun confirmArrival(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=parking-availability-history")
    suspend fun createAvailabilityHistory(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    /**
     * Returns the raw Response, so an error status reaches the caller as a value rather than as an
     * exception.
     */
    @POST("index.php?resource=forgot-password")
    suspend fun requestPasswordReset(
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    @POST("index.php?resource=reset-password")
    suspend fun resetPassword(
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>
}

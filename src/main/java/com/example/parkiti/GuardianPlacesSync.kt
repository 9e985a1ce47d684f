/*
 * Pushes the guardian's occupancy count for the selected parking to the API and tells the user
 * whether it went through. The body is built and sent on the IO dispatcher from the title view,
 * the counts, a GMT timestamp and the optional open flag. Any exception, including a non-success
 * status, ends in a toast saying the value stays local.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import android.widget.Toast
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuardianPlacesSync(
    private val activity: MainActivity,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val guardianState: SharedPreferences,
    private val guardianParkingTitle: TextView,
    private val occupiedPlaces: Int,
    private val guardianCapacity: Ref.IntRef,
    private val updateTimestamp: Long?,
    private val openNow: Boolean?
) {
    suspend fun run() {
        try {
            val response = withContext(Dispatchers.IO) {
                // API parkings are identified locally as "api-<id>".
                val parkingId = selectedGuardianParkingId.element
                    ?.removePrefix("api-")
                    ?.toIntOrNull()
                // A missing token reads as empty, which forces the public endpoint.
                val token = guardianState.getString("api_token", "").orEmpty()
                // updated_at falls back to the current time when no timestamp was given.
                val body = mutableMapOf<String, Any>(
                    "name" to guardianParkingTitle.text.toString(),
                    "occupied" to occupiedPlaces,
                    "available" to activity.availablePlaces,
                    "total" to guardianCapacity.element,
                    "updated_at" to activity.gmtDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(Date(updateTimestamp ?: System.currentTimeMillis()))
                )
                // The id is sent only when the selected id parses as a number after the prefix is
                // removed. For example, "api-42" gives 42, while a non-numeric id gives none.
                if (parkingId != null) {
                    body["id"] = parkingId
                }
                // The guardian's open switch reaches drivers as the parking's status.
                openNow?.let { body["status"] = if (it) "open" else "closed" }
                // Authenticated update when possible, public endpoint otherwise.
                if (parkingId != null && token.isNotBlank()) {
                    ParkitiApiClient.service.updateParking("Bearer $token", body)
                } else {
                    ParkitiApiClient.service.updateParkingPublic(body)
                }
            }
            if (!response.isSuccessful) {
                // error throws IllegalStateException, so a failed status reaches the same catch as
                // a network failure.
                error("HTTP ${response.code()}")
            }
            Toast.makeText(activity, "Nombre de places synchronisé", Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            Toast.makeText(
                activity,
                "Nombre enregistré localement. Synchronisation momentanément indisponible.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/*
 * Builds the parking payload sent to updateParkingDetails with a bearer token: the id and
 * coordinates always, plus name, zone, capacity, price and hours when a ParkingPlace is given.
 */
package com.example.parkiti

import retrofit2.Response

/** Envoie les coordonnees du parking au backend. */
internal suspend fun MainActivity.updateParkingCoordinatesRequest(
    token: String,
    remoteId: Int,
    latitude: Double,
    longitude: Double,
    parking: MainActivity.ParkingPlace?
): Response<Map<String, Any>> {
    // Ajoute les details du parking lorsqu'ils sont connus.
    val parkingDetails = buildMap<String, Any> {
        put("id", remoteId)
        put("latitude", latitude)
        put("longitude", longitude)
        parking?.let { details ->
            put("name", details.name)
            put("zone", details.address)
            // A missing or non-numeric capacity falls back to 1.
            put("total", details.capacity?.toIntOrNull() ?: 1)
            // A fee of "no" or an unparsable fee gives a price of 0.0, while "2.5" gives 2.5.
            put("price", if (details.fee == "no") 0.0 else details.fee?.toDoubleOrNull() ?: 0.0)
            put("hours", details.hours ?: "")
        }
    }

    return ParkitiApiClient.service.updateParkingDetails(
        "Bearer $token",
        parkingDetails
    )
}

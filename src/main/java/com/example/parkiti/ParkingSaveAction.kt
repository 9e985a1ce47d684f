/*
 * Sends a parking to the server, updating it when editing and creating it otherwise. It then
 * replaces the matching entry in the locally saved guardian parkings with the server-synced copy
 * and returns both. Every failure is raised through error(), so callers receive an
 * IllegalStateException.
 */
package com.example.parkiti

class ParkingSaveAction(
    private val newParking: MainActivity.ParkingPlace,
    private val capacity: Int?,
    private val price: Double?,
    private val wasEditing: Boolean,
    private val apiToken: String,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): Pair<MainActivity.ParkingPlace, List<MainActivity.ParkingPlace>> {
        val payload = mutableMapOf<String, Any?>(
            "name" to newParking.name,
            "zone" to newParking.address,
            "total" to capacity,
            "price" to price,
            "hours" to (newParking.hours ?: ""),
            "latitude" to newParking.latitude,
            "longitude" to newParking.longitude,
            "photos" to newParking.photos,
            "main_photo_index" to newParking.mainPhotoIndex,
            "main_photo" to newParking.photos.getOrElse(newParking.mainPhotoIndex) { "" },
        )
        val response = if (wasEditing) {
            // Only ids of the form "api-<integer>" can be updated; "api-42" sends 42, and any
            // other id aborts before a request is made.
            val apiId = newParking.id.removePrefix("api-").toIntOrNull()
                ?: error("Ce parking local n'a pas encore d'identifiant serveur")
            payload["id"] = apiId
            ParkitiApiClient.service.updateParkingDetails("Bearer $apiToken", payload)
        } else {
            ParkitiApiClient.service.createParking(
                "Bearer $apiToken",
                payload,
            )
        }
        if (!response.isSuccessful) {
            error("HTTP ${response.code()}")
        }
        // A created parking takes its id from the response body, for example 7 becomes "api-7".
        val createdId = if (wasEditing) {
            newParking.id
        } else {
            val apiId = activity.extractApiId(response.body()) ?: error("Réponse serveur sans identifiant de parking")
            "api-$apiId"
        }
        val syncedParking = newParking.copy(id = createdId)
        // Entries are matched by the id held before saving. If none matches, the saved list is
        // written back unchanged.
        val updatedParkings = activity.loadSavedGuardianParkings()
            .map { saved -> if (saved.id == newParking.id) syncedParking else saved }
        activity.saveGuardianParkings(updatedParkings)
        return syncedParking to updatedParkings
    }
}

/*
 * Describes one parking lot as Gson reads it from JSON: capacity, status, price, position, opening
 * hours, photos, rating and reviews. Gson fills each annotated field from its main key or from any
 * of its listed alternate keys, so payloads that spell a value differently all fill the same
 * property. Callers must check every nullable property before use.
 */
package com.example.parkiti

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * photos and mainPhoto stay as raw JsonElement, so a string, an array or an object is accepted
 * unchanged and turning it into image URLs is left to the reader. latitude and longitude are
 * filled separately, so one can be present without the other. Review maps hold whatever Gson
 * produced for untyped values, so numbers arrive as Double.
 */
data class Parking(
    val id: Int,
    val name: String,
    val zone: String,
    val occupied: Int? = null,
    val total: Int,
    @SerializedName(
        value = "available",
        alternate = ["available_spaces", "free_spaces", "places_available"]
    )
    val available: Int? = null,
    val status: String,
    val price: Double,
    val guardian: String?,

    @SerializedName(
        value = "latitude",
        alternate = ["lat", "parking_latitude", "parking_lat", "gps_latitude"]
    )
    val latitude: Double?,
    @SerializedName(
        value = "longitude",
        alternate = ["lng", "lon", "parking_longitude", "parking_lng", "gps_longitude"]
    )
    val longitude: Double?,

    val hours: String? = null,

    @SerializedName(
        value = "photos",
        alternate = [
            "images",
            "parking_images",
            "photo_urls",
            "photoUrls",
            "image_urls",
            "imageUrls",
            "parking_photos",
            "parkingPhotos",
            "gallery"
        ]
    )
    val photos: JsonElement? = null,

    @SerializedName(
        value = "main_photo",
        alternate = [
            "mainPhoto",
            "photo",
            "photo_url",
            "image_url",
            "main_photo_url",
            "mainPhotoUrl"
        ]
    )
    val mainPhoto: JsonElement? = null,

    @SerializedName(value = "main_photo_index", alternate = ["mainPhotoIndex"])
    val mainPhotoIndex: Int? = null,

    @SerializedName(
        value = "rating",
        alternate = ["average_rating", "avg_rating", "score"]
    )
    val rating: Double? = null,

    @SerializedName(
        value = "ratings_count",
        alternate = ["rating_count", "reviews_count", "review_count"]
    )
    val ratingsCount: Int? = null,

    @SerializedName(
        value = "updated_at",
        alternate = [
            "last_update",
            "last_updated_at",
            "availability_updated_at",
            "modified_at"
        ]
    )
    val updatedAt: String? = null,

    // Each review: rating, comment and author, newest first.
    val reviews: List<Map<String, Any?>>? = null
)

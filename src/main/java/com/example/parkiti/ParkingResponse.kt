/*
 * Wraps the parking list under the key data; a missing key leaves it empty.
 */
package com.example.parkiti

data class ParkingResponse(
    val data: List<Parking> = emptyList()
)

/*
 * Converts dashboard parkings into ParkingPlace items and drops any whose toParkingPlace
 * conversion returns null.
 */
package com.example.parkiti

internal suspend fun MainActivity.mapApiParkings(): List<MainActivity.ParkingPlace> {
    val apiParkings = fetchParkingsFromDashboard()
    return apiParkings.mapNotNull { it.toParkingPlace() }
}

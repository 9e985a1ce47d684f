/*
 * Runs the dashboard fetch and mapping of mapApiParkings on the IO dispatcher and returns the
 * resulting list.
 */
package com.example.parkiti

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadApiParkings(): List<MainActivity.ParkingPlace> = withContext(Dispatchers.IO) {
    mapApiParkings()
}

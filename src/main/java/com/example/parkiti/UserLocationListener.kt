/*
 * Listens once: the first location fix is passed to the activity, then the listener unregisters
 * itself and clears the activity's reference to it.
 */
package com.example.parkiti

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

class UserLocationListener(
    private val providers: List<String>,
    private val activity: MainActivity,
    private val locationManager: LocationManager
) : LocationListener {
    @Suppress("DEPRECATION")
    override fun onLocationChanged(location: Location) {
        activity.applyLocation(location)
        providers.forEach { provider ->
            runCatching { locationManager.removeUpdates(this) }
        }
        activity.activeLocationListener = null
    }
}

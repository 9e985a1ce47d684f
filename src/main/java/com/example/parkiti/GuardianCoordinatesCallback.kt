/*
 * Forwards a picked latitude and longitude to the activity's dashboard sync for the parking being
 * edited.
 */
package com.example.parkiti

import kotlin.jvm.internal.Ref

internal class GuardianCoordinatesCallback(
    private val editingParkingId: Ref.ObjectRef<String?>,
    private val activity: MainActivity
) : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) {
        // The reference is read at call time, so with no parking being edited the coordinates are
        // ignored.
        editingParkingId.element?.let { parkingId ->
            activity.syncParkingCoordinatesToDashboard(parkingId, latitude, longitude)
        }
    }
}

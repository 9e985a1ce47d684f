/*
 * Forwards a chosen parking to whatever handler the shared reference holds at call time, and does
 * nothing while it is null.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace
import kotlin.jvm.internal.Ref

internal class GuardianParkingForwarder(
    private val selectGuardianParking: Ref.ObjectRef<((ParkingPlace) -> Unit)?>
) : (ParkingPlace) -> Unit {
    override fun invoke(parking: ParkingPlace) {
        selectGuardianParking.element?.invoke(parking)
    }
}

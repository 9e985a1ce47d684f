/*
 * This is the second step of the hours picker. Once a start time is picked, it opens a
 * closing-time dialog defaulting to 22, whose result fills the hours field together with the
 * carried start time.
 */
package com.example.parkiti

import android.widget.EditText

internal class HoursPickerStartCallback(
    private val parkingHoursInput: EditText,
    private val activity: MainActivity
) : (Int, Int) -> Unit {
    override fun invoke(startHour: Int, startMinute: Int) {
        openTimeDialog(
            context = activity,
            title = "Heure de fermeture",
            positiveLabel = "Valider",
            defaultHour = 22,
            onTimePicked = HoursPickerEndCallback(
                parkingHoursInput = parkingHoursInput,
                startHour = startHour,
                startMinute = startMinute
            )
        )
    }
}

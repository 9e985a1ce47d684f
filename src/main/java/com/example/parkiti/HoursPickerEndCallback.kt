/*
 * Writes the start and end times into the hours field as a zero-padded range. For example, 8:05
 * and 22:00 give "08:05 - 22:00".
 */
package com.example.parkiti

import android.widget.EditText
import java.util.Locale

internal class HoursPickerEndCallback(
    private val parkingHoursInput: EditText,
    private val startHour: Int,
    private val startMinute: Int
) : (Int, Int) -> Unit {
    override fun invoke(endHour: Int, endMinute: Int) {
        parkingHoursInput.setText(
            String.format(Locale.US, "%02d:%02d - %02d:%02d", startHour, startMinute, endHour, endMinute)
        )
    }
}

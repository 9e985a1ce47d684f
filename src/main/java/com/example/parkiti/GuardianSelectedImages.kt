/*
 * Reads at most remainingSlots picked images as data URLs, dropping any that yield null.
 */
package com.example.parkiti

import android.net.Uri

internal suspend fun guardianSelectedImages(
    uris: List<Uri>,
    remainingSlots: Int,
    activity: MainActivity
): List<String> = uris.take(remainingSlots).mapNotNull { activity.readParkingImageAsDataUrl(it) }

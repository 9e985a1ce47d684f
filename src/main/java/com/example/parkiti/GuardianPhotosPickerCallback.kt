/*
 * Adds picked images to a shared photo list capped at six, then redraws the preview and reports
 * the outcome in a toast. Images are loaded on the IO dispatcher inside the activity's lifecycle
 * scope. The list and the main-photo index are shared through references, so the caller sees every
 * change. After each addition, the main index is clamped before the preview is rendered.
 */
package com.example.parkiti

import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GuardianPhotosPickerCallback(
    private val parkingPhotos: Ref.ObjectRef<MutableList<String>>,
    private val mainParkingPhotoIndex: Ref.IntRef,
    private val activity: MainActivity,
    private val parkingPhotosPreview: LinearLayout,
    private val parkingPhotosStatus: TextView
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        if (uris.isEmpty()) {
            return
        }
        // These are the free slots under the cap of six, passed to the loader. For example, with 4
        // photos already present, 2 slots remain.
        val remainingSlots = (6 - parkingPhotos.element.size).coerceAtLeast(0)
        if (remainingSlots == 0) {
            Toast.makeText(activity, "Vous pouvez ajouter au maximum 6 photos", Toast.LENGTH_LONG).show()
            return
        }
        activity.lifecycleScope.launch {
            val selectedPhotos = withContext(Dispatchers.IO) {
                guardianSelectedImages(uris, remainingSlots, activity)
            }
            // Only append photos that are not already in the list.
            val existingPhotos = parkingPhotos.element.toSet()
            val addedPhotos = selectedPhotos.filterNot { it in existingPhotos }
            parkingPhotos.element.addAll(addedPhotos)
            if (parkingPhotos.element.isNotEmpty()) {
                // Keeps the main photo pointing at an existing entry. For example, index 5 with 3
                // photos becomes 2.
                mainParkingPhotoIndex.element = mainParkingPhotoIndex.element.coerceIn(
                    0,
                    parkingPhotos.element.lastIndex
                )
            }
            MainActivity.renderParkingPhotos(
                preview = parkingPhotosPreview,
                selectedParkingPhotos = parkingPhotos,
                photosStatus = parkingPhotosStatus,
                mainPhotoIndex = mainParkingPhotoIndex,
                context = activity
            )
            // Any picked URI that the loader did not return counts as failed. Skipped duplicates
            // do not count, so the last branch can report 0 photos added.
            val failedCount = uris.size - selectedPhotos.size
            val message = when {
                failedCount > 0 -> "Certaines images n'ont pas pu être ajoutées"
                selectedPhotos.isEmpty() -> "Aucune image valide sélectionnée"
                else -> "${addedPhotos.size} photo(s) ajoutée(s)"
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}

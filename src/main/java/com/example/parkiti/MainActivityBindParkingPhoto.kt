package com.example.parkiti

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadAndShowParkingPhoto(imageView: ImageView, source: String) {
    // Loading runs on the IO dispatcher, and the view is touched only after returning to the
    // caller's context.
    val bitmap = withContext(Dispatchers.IO) {
        loadParkingImageFromUrl(source)
    }
    // The view may have been rebound to another photo while loading
    if (imageView.tag == source && bitmap != null) {
        imageView.setImageBitmap(bitmap)
    }
}

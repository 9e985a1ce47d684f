// Stand-in for the device's camera and QR scanner app, which the JVM lacks: it reads a ticket's QR
// image with zxing and answers the pending SCAN request of the activity with its text, as the
// scanner app would.
package com.example.parkiti

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.Shadows.shadowOf

object TicketCameraStandIn {
    fun scan(activity: Activity, qr: Bitmap) {
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == "com.google.zxing.client.android.SCAN") { "No pending scan" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
    }
}

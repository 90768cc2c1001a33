/*
 * Encodes content as a size-by-size QR matrix and copies it into pixels row by row. Index it maps
 * to column it % size and row it / size.
 */
package com.peldevo.launcher

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** QR codes as square black-on-white bitmaps, encoded by zxing core. */
object QrUtil {
    fun make(content: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(size * size) { if (m.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}

package com.peldevo.launcher

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/** Stands in for the device's screenshot pixels: Robolectric can't read a HardwareBuffer, so a screenshot wraps as a blank bitmap of its size. */
@Implements(Bitmap::class)
class ScreenshotBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}

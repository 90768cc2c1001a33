/*
 * Keeps a process-wide reference to the connected service so that the static grab method can take
 * a screenshot without holding the service itself. onServiceConnected sets the reference and
 * onUnbind clears it, so grab returns null before the first call and after the second. grab blocks
 * its caller on a latch while the result is delivered on the service's main executor. If grab is
 * called on the main thread, it waits out the whole timeout and returns null.
 */
package com.peldevo.launcher

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's accessibility service; while connected, it takes screenshots for screen-help sessions (API 30+). */
class A11yShot : AccessibilityService() {
    companion object {
        @Volatile private var instance: A11yShot? = null
        fun isConnected(): Boolean = instance != null

        /** Takes a screenshot of the default display, waiting at most timeoutMs; null when none arrives. */
        fun grab(timeoutMs: Long): Bitmap? {
            val svc = instance ?: return null
            val done = CountDownLatch(1)
            var out: Bitmap? = null
            svc.takeScreenshot(Display.DEFAULT_DISPLAY, svc.mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(r: ScreenshotResult) {
                    // Copying into a software ARGB_8888 bitmap lets the HardwareBuffer be closed
                    // at once. countDown comes last, so grab reads out only after it has been set.
                    out = Bitmap.wrapHardwareBuffer(r.hardwareBuffer, r.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                    r.hardwareBuffer.close(); done.countDown()
                }
                override fun onFailure(errorCode: Int) { done.countDown() }
            })
            // The return value of await is ignored: on a timeout, out is still null, so grab
            // returns null just as it does on failure.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            return out
        }
    }
    override fun onServiceConnected() { instance = this }
    override fun onUnbind(intent: android.content.Intent?): Boolean { instance = null; return super.onUnbind(intent) }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}

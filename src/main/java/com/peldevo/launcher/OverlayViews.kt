/*
 * Manages three overlay windows added through WindowManager as application overlays: a session
 * banner with a stop button, a draggable floating ball, and a full-screen annotation canvas that
 * touches pass through. Each attached view is kept in a field of this object so that later hide,
 * remove or restyle calls can reach it, and showing a banner or annotation first removes the
 * previous one. Every public method except ensureFloatBall re-posts itself to the main looper when
 * called from another thread. Annotation shapes arrive as JSON with normalized coordinates, and
 * annotationGen ties each auto-hide timer to the display that scheduled it.
 */
package com.peldevo.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * 桌面覆盖 UI:会话顶部遮罩 / 常驻悬浮球 / 全局标注。
 * WindowManager 操作显式 try/catch —— 失败不崩。
 * 需 SYSTEM_ALERT_WINDOW。
 */
object OverlayViews {
    /**
     * Bound to the main looper; it runs re-posted calls from other threads and the delayed
     * annotation auto-hide.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var bannerView: View? = null
    private var ballView: View? = null
    private var annotationView: View? = null
    private var wm: WindowManager? = null
    /**
     * Incremented on every successful showAnnotation; a delayed hide acts only if the counter
     * still equals the value it captured.
     */
    private var annotationGen = 0

    /** 顶部半透明遮罩:显示会话文字,带停止按钮。 */
    fun showSessionBanner(ctx: Context, text: String) {
        // Off the main thread the call is queued and returns at once, so the banner appears later
        // and the caller gets no result.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { showSessionBanner(ctx, text) }; return }
        try {
            val app = ctx.applicationContext
            val wmgr = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Runs synchronously here because we are already on the main thread, so repeated calls
            // replace the banner rather than stacking windows.
            hideSessionBanner()
            val dm = app.resources.displayMetrics
            val status = TextView(app).apply {
                this.text = text; setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
            }
            val stop = TextView(app).apply {
                this.text = "停止"; setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
                setPadding(30, 10, 30, 10)
                background = GradientDrawable().apply { cornerRadius = 30f * dm.density; setColor(0xCCE5484D.toInt()) }
                // The button only sets a flag on CaptureBridge; it does not remove the banner
                // itself.
                setOnClickListener { CaptureBridge.stopRequested = true }
            }
            val root = LinearLayout(app).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(44, 18, 18, 18)
                background = GradientDrawable().apply { cornerRadius = 40f * dm.density; setColor(0xCC1F2937.toInt()) }
                addView(status)
                addView(stop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = 26 })
            }
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath while the banner still
            // takes touches on its own area; the offset is 48dp, e.g. 144px at density 3.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = (48 * dm.density).toInt() }
            // If addView throws, bannerView stays null and the error is only logged.
            wmgr.addView(root, lp)
            bannerView = root
        } catch (e: Exception) { DebugLog.w(ctx, "showSessionBanner err ${e.message}") }
    }

    fun hideSessionBanner() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { hideSessionBanner() }; return }
        // Uses the WindowManager from the view's own context, so it does not depend on the wm
        // field; a failed removal is ignored and the field is cleared anyway.
        try { bannerView?.let { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) } } catch (_: Exception) {}
        bannerView = null
    }

    /** 常驻悬浮球:可拖动;点击请求截屏并拉起 MainActivity。 */
    fun ensureFloatBall(ctx: Context) {
        // A second call does nothing while a ball exists, and nothing in this object clears
        // ballView.
        if (ballView != null) return
        try {
            val app = ctx.applicationContext
            val wmgr = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm = wmgr
            val dm = app.resources.displayMetrics
            val size = (56 * dm.density).toInt()
            val ball = TextView(app).apply {
                text = "帮"; setTextColor(0xFFFFFFFF.toInt()); textSize = 20f; gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xCC2F80ED.toInt()) }
            }
            // The ball is 56dp square, 8dp from the right edge at 62% of screen height; e.g. width
            // 1080 at density 3 gives x = 1080 - 168 - 24 = 888.
            val lp = WindowManager.LayoutParams(
                size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.START; x = dm.widthPixels - size - (8 * dm.density).toInt(); y = (dm.heightPixels * 0.62).toInt() }

            // Gesture state shared by the touch listener: finger and window positions are recorded
            // at ACTION_DOWN.
            var dragging = false; var sx = 0f; var sy = 0f; var ox = 0; var oy = 0
            ball.setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; ox = lp.x; oy = lp.y; dragging = false }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = e.rawX - sx; val dy = e.rawY - sy
                        // A 12px threshold separates a tap from a drag; once crossed, dragging
                        // stays true until the next ACTION_DOWN.
                        if (abs(dx) > 12 || abs(dy) > 12) dragging = true
                        // New position is the window's start position plus the finger delta; lp is
                        // changed in place and reapplied.
                        if (dragging) { lp.x = (ox + dx).toInt(); lp.y = (oy + dy).toInt(); try { wmgr.updateViewLayout(v, lp) } catch (_: Exception) {} }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Only a tap reaches here; NEW_TASK is needed because the activity is
                        // started from the application context.
                        if (!dragging) {
                            CaptureBridge.requestCapture = true   // 拉起前台
                            try { app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) } catch (_: Exception) {}
                        } else {
                            // After a drag the ball snaps back to the right edge horizontally and
                            // keeps its dragged vertical position.
                            lp.x = dm.widthPixels - size - (8 * dm.density).toInt()
                            try { wmgr.updateViewLayout(v, lp) } catch (_: Exception) {}   // 贴边
                        }
                    }
                }
                // Consuming every event keeps the ball receiving the whole gesture, including MOVE
                // and UP.
                true
            }
            wmgr.addView(ball, lp); ballView = ball
        } catch (e: Exception) { DebugLog.w(ctx, "ensureFloatBall err ${e.message}") }
    }

    /** 全局标注:透明画布窗口,画红圈/红箭头(归一化坐标 0~1),autoHideMs > 0 时自动消失。 */
    fun showAnnotation(ctx: Context, shapesJson: String, autoHideMs: Long = 0L) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { showAnnotation(ctx, shapesJson, autoHideMs) }; return }
        try {
            val app = ctx.applicationContext
            val wmgr = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Any earlier annotation is removed first, so only one is attached through
            // annotationView.
            removeAnnotation()
            val w: Int; val h: Int
            // These sizes are passed to AnnotationView to scale the normalized shape coordinates.
            if (Build.VERSION.SDK_INT >= 30) { val b = wmgr.currentWindowMetrics.bounds; w = b.width(); h = b.height() }
            else { val dm = app.resources.displayMetrics; w = dm.widthPixels; h = dm.heightPixels }
            val av = AnnotationView(app, shapesJson, w, h)
            // FLAG_NOT_TOUCHABLE lets touches reach the apps underneath; on API 30+ the cutout
            // mode lets the canvas extend into the display cutout.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ).apply { if (Build.VERSION.SDK_INT >= 30) layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS }
            wmgr.addView(av, lp); annotationView = av
            // 每次显示都换代,旧的定时器不会误删新标注
            val gen = ++annotationGen
            if (autoHideMs > 0) {
                // E.g. a first show gets gen 1 with a 3000ms hide; a second show at 1000ms makes
                // the counter 2, so at 3000ms the first timer sees 2 ≠ 1 and skips.
                handler.postDelayed({ if (annotationGen == gen) try { removeAnnotation() } catch (_: Exception) {} }, autoHideMs)
            }
        } catch (e: Exception) { DebugLog.w(ctx, "showAnnotation err ${e.message}") }
    }

    fun removeAnnotation() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { removeAnnotation() }; return }
        try { annotationView?.let { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) } } catch (_: Exception) {}
        annotationView = null
    }

    /** 隐藏/恢复 遮罩+悬浮球(不隐藏标注,它本就是要点穿的)。 */
    fun setOverlayVisible(visible: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { setOverlayVisible(visible) }; return }
        // INVISIBLE keeps both windows attached, so they can be restored without re-adding.
        val vis = if (visible) View.VISIBLE else View.INVISIBLE
        try { bannerView?.visibility = vis } catch (_: Exception) {}
        try { ballView?.visibility = vis } catch (_: Exception) {}
    }

    /** mode 为 "session" 时悬浮球换色,否则恢复默认色。 */
    fun setBallState(mode: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { setBallState(mode) }; return }
        // Nothing happens if the ball has not been created.
        val ball = ballView ?: return
        // Only the exact string "session" picks the alternate color.
        val color = if (mode == "session") 0xCC27AE60.toInt() else 0xCC2F80ED.toInt()
        // Recolors the existing drawable in place and invalidates so the ball redraws.
        try { (ball.background as? GradientDrawable)?.setColor(color); ball.invalidate() } catch (_: Exception) {}
    }

    /**
     * Parses the shapes once at construction and redraws them on every onDraw; dispW and dispH are
     * the display size used for scaling.
     */
    private class AnnotationView(
        ctx: Context, shapesJson: String, private val dispW: Int, private val dispH: Int,
    ) : View(ctx) {
        /**
         * Malformed JSON becomes an empty array, so the view draws nothing instead of failing.
         */
        private val shapes: JSONArray = try { JSONArray(shapesJson) } catch (_: Exception) { JSONArray() }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFF3B30.toInt(); style = Paint.Style.STROKE
            strokeWidth = 10f * ctx.resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND
        }
        /**
         * Each circle is filled with this paint first, then outlined with stroke on top.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FF3B30.toInt(); style = Paint.Style.FILL }
        private val loc = IntArray(2)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // 全屏窗口 absX = 显示坐标 - 窗口原点
            getLocationOnScreen(loc); val ox = loc[0].toFloat(); val oy = loc[1].toFloat()
            // Normalized coordinates are scaled by display size and shifted by the window's screen
            // origin; e.g. cx 0.5 on a 1080px width at origin 0 gives 540.
            val ww = dispW.toFloat(); val wh = dispH.toFloat()
            val n = shapes.length()
            for (i in 0 until n) {
                // Entries that are not objects are skipped, and unknown types fall through the
                // when unchanged.
                val s = shapes.optJSONObject(i) ?: continue
                when (s.optString("type")) {
                    "circle" -> {
                        val cx = s.optDouble("cx", 0.5).toFloat() * ww - ox
                        val cy = s.optDouble("cy", 0.5).toFloat() * wh - oy
                        // The radius scales with the shorter side; the default 0.08 on a 1080px
                        // side gives 86.4px.
                        val r = s.optDouble("r", 0.08).toFloat() * minOf(ww, wh)
                        canvas.drawCircle(cx, cy, r, fill); canvas.drawCircle(cx, cy, r, stroke)
                    }
                    "arrow" -> {
                        // With every key missing, the defaults draw a vertical arrow pointing from
                        // lower middle to upper middle.
                        val x1 = s.optDouble("x1", 0.5).toFloat() * ww - ox
                        val y1 = s.optDouble("y1", 0.8).toFloat() * wh - oy
                        val x2 = s.optDouble("x2", 0.5).toFloat() * ww - ox
                        val y2 = s.optDouble("y2", 0.2).toFloat() * wh - oy
                        canvas.drawLine(x1, y1, x2, y2, stroke)
                        // Direction of the shaft from start to tip; both wings hang from the tip
                        // (x2, y2) and are 42dp long.
                        val ang = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
                        val head = 42f * context.resources.displayMetrics.density
                        // 箭头两翼与箭身夹角 153°
                        val a1 = ang + 2.670353755551324
                        val a2 = ang - 2.670353755551324
                        canvas.drawLine(x2, y2, x2 + (head * cos(a1)).toFloat(), y2 + (head * sin(a1)).toFloat(), stroke)
                        canvas.drawLine(x2, y2, x2 + (head * cos(a2)).toFloat(), y2 + (head * sin(a2)).toFloat(), stroke)
                    }
                }
            }
        }
    }
}

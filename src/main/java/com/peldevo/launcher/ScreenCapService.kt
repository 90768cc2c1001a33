/*
 * Runs an elder help session as a foreground service. onStartCommand chooses between accessibility
 * screenshots and a MediaProjection mirror into an ImageReader. It then starts a background thread
 * that uploads Base64 JPEG frames through Api, polls for the child's annotations, fill text and
 * page-flip requests, and shows or speaks them through OverlayViews and TextToSpeech. The volatile
 * stopping flag is shared by both session loops, the projection callback, onDestroy and
 * endSessionCleanup, and any of them can set it to end a session. In projection mode the
 * main-thread image listener writes lastBitmap and frameVersion, which runSession reads from its
 * worker thread.
 */
package com.peldevo.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray

/**
 * 求助会话的前台服务：用 mediaProjection 或无障碍截图取屏幕画面，
 * 上传给子女端，并在老人屏幕上显示子女的标注、播报语音。
 */
class ScreenCapService : Service() {

    /**
     * Held only in projection mode; its onStop callback sets stopping, and endSessionCleanup stops
     * it.
     */
    private var projection: MediaProjection? = null
    /**
     * The virtual display mirrors the screen into the reader's surface; endSessionCleanup releases
     * the display before closing the reader.
     */
    private var vd: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Created per session in onStartCommand, then shut down and nulled in cleanup, so later speak
     * calls do nothing.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set by the projection's onStop, by endSessionCleanup and by onDestroy; each session loop
     * checks it to exit, and onStartCommand clears it for a new session.
     */
    @Volatile private var stopping = false
    /**
     * Guard that makes endSessionCleanup run once per session; onStartCommand resets it so a later
     * start can clean up again.
     */
    @Volatile private var cleaned = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // 截屏采帧（由 ImageReader 回调更新；无障碍模式下为 null）
    @Volatile private var lastBitmap: Bitmap? = null
    /**
     * Incremented by the image listener on the main thread; 0 means no frame yet, which runSession
     * waits on before its first upload and compares against to detect a fresh frame.
     */
    @Volatile private var frameVersion = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing code defaults to 0, which, like missing data, ends a projection-mode start
        // before any projection is created.
        val resultCode = intent?.getIntExtra("code", 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>("data")
        // State is reset first because the same service instance can receive another start command
        // after an earlier session has cleaned up.
        cleaned = false
        stopping = false
        lastBitmap = null
        frameVersion = 0
        val a11yMode = intent?.getBooleanExtra("a11y", false) == true
        // The foreground notification is posted before getMediaProjection is called, because
        // Android requires a running foreground service for screen projection.
        startAsForeground(a11yMode)

        // 无障碍截图模式：无需 mediaProjection，直接取帧
        if (a11yMode) {
            try {
                tts = TextToSpeech(applicationContext) { if (it == TextToSpeech.SUCCESS) tts?.language = Locale.SIMPLIFIED_CHINESE }
                // These shared flags mark a running session and clear any stale stop request;
                // endSessionCleanup resets them together.
                CaptureBridge.sessionActive = true
                CaptureBridge.stopRequested = false
                OverlayViews.setBallState("session")
                OverlayViews.showSessionBanner(applicationContext, "子女正在帮您 · 请按红圈操作")
                // The session runs on a plain background thread because it sleeps and makes
                // blocking network calls, so onStartCommand can return at once.
                thread { runA11ySession() }
            } catch (e: Exception) {
                // A failure here goes to the same once-only cleanup that the session thread uses.
                DebugLog.w(this, "start a11y session err ${e.message}"); endSessionCleanup()
            }
            // START_NOT_STICKY means a killed process does not recreate the service, so a session
            // never resumes without a new intent.
            return START_NOT_STICKY
        }
        if (resultCode == 0 || data == null) { endSessionCleanup(); return START_NOT_STICKY }

        try {
            tts = TextToSpeech(applicationContext) { if (it == TextToSpeech.SUCCESS) tts?.language = Locale.SIMPLIFIED_CHINESE }
            val mp = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = mp.getMediaProjection(resultCode, data)
            this.projection = projection
            // Registered before createVirtualDisplay, which Android 14 and later require; a stop
            // only sets stopping, and runSession then does the cleanup.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    DebugLog.w(this@ScreenCapService, "projection stopped")
                    stopping = true
                }
            }, mainHandler)

            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = resources.displayMetrics
            // On API 30+ the current window bounds are used; older versions fall back to
            // displayMetrics.
            val (w, h) = if (Build.VERSION.SDK_INT >= 30) {
                val b = wm.currentWindowMetrics.bounds; b.width() to b.height()
            } else {
                dm.widthPixels to dm.heightPixels
            }
            // RGBA_8888 matches the ARGB_8888 bitmap copy below; at most 2 images are buffered, so
            // each one must be closed or no more are delivered.
            val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
            this.reader = reader
            // AUTO_MIRROR mirrors the default display into the reader's surface at the measured
            // size and density.
            vd = projection.createVirtualDisplay(
                "elder-session", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.surface, null, null
            )
            // 收到新帧：转成（缩小）Bitmap 缓存为最新快照
            reader.setOnImageAvailableListener({ r ->
                try {
                    // acquireLatestImage drops older queued images, so only the newest frame is
                    // converted; a null result just waits for the next callback.
                    val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                    try {
                        val plane = image.planes[0]
                        val pixStride = plane.pixelStride
                        val rowStride = plane.rowStride
                        val iw = image.width
                        val ih = image.height
                        // Rows can be padded, so the bitmap width is rowStride / pixStride; e.g.
                        // rowStride 4352 with pixStride 4 gives 1088 columns for a 1080-wide
                        // image, and the extra columns are cropped off below.
                        val full = Bitmap.createBitmap(rowStride / pixStride, ih, Bitmap.Config.ARGB_8888)
                        full.copyPixelsFromBuffer(plane.buffer)
                        val cropped = if (full.width > iw) Bitmap.createBitmap(full, 0, 0, iw, ih) else full
                        val maxSide = 1280f
                        // Downscales so the longer side is at most 1280; e.g. 1080x2400 gives
                        // scale 0.533 and a 576x1280 shot, while smaller screens get scale ≥ 1 and
                        // are kept as is.
                        val scale = maxSide / maxOf(iw, ih)
                        val shot = if (scale < 1f) Bitmap.createScaledBitmap(cropped, (iw * scale).toInt(), (ih * scale).toInt(), true) else cropped
                        // lastBitmap is written before frameVersion changes, so a thread that sees
                        // a new version also reads that bitmap or a newer one.
                        lastBitmap = shot
                        frameVersion++
                    } finally { image.close() }
                } catch (e: Exception) { DebugLog.w(this, "frame err ${e.message}") }
            }, mainHandler)

            CaptureBridge.sessionActive = true
            CaptureBridge.stopRequested = false
            OverlayViews.setBallState("session")
            OverlayViews.showSessionBanner(applicationContext, "子女正在帮您 · 请按红圈操作")
            thread { runSession() }
        } catch (e: Exception) {
            DebugLog.w(this, "startCapture err ${e.message}"); endSessionCleanup()
        }
        return START_NOT_STICKY
    }

    /**
     * 无障碍模式：截屏发起求助，轮询子女指令（标注 / 代填 / 翻页请求），
     * 画面有明显变化或需要翻页时续传新帧。最长 30 分钟。
     */
    private fun runA11ySession() {
        // Credentials come from the "elder" preferences; without a device id or token nothing can
        // be uploaded, and the service cleans up at once.
        val sp = getSharedPreferences("elder", Context.MODE_PRIVATE)
        val deviceId = sp.getString("device_id", null)
        val token = sp.getString("token", null)
        if (deviceId == null || token == null) { endSessionCleanup(); return }

        // 截图前隐藏悬浮窗，截到老人看到的干净画面
        fun grabClean(): Bitmap? {
            // Hiding the overlay and pausing keeps the banner and red circles out of the grab; if
            // grab throws, the finally block below makes the overlay visible again.
            OverlayViews.setOverlayVisible(false)
            Thread.sleep(130)
            val g = A11yShot.grab(6000)
            OverlayViews.setOverlayVisible(true)
            return g
        }

        // Hard limit of 30 minutes for the whole session, checked on every loop turn.
        val deadline = System.currentTimeMillis() + 30 * 60 * 1000L
        var sessionId: String? = null
        var endedByChild = false
        try {
            // Up to three grabs, 500 ms apart, are tried for the first frame; if all fail the
            // session ends with sessionId still null, so no close call is made.
            Thread.sleep(400)
            var first: Bitmap? = null
            var tries = 0
            while (first == null && tries < 3 && !stopping) {
                first = grabClean()
                tries++
                if (first == null) Thread.sleep(500)
            }
            var lastFrame = first ?: run {
                DebugLog.w(this, "a11y grab failed at start, end")
                speak("截图失败，请确认截图协助已开启")
                return
            }
            val origArr = ByteArrayOutputStream().also { lastFrame.compress(Bitmap.CompressFormat.JPEG, 70, it) }
            val b64 = Base64.encodeToString(origArr.toByteArray(), Base64.NO_WRAP)
            DebugLog.w(this, "capture ${lastFrame.width}x${lastFrame.height} jpeg=${origArr.size()} ver=0")
            try {
                // The first frame creates the session; if that fails, the finally block only
                // cleans up because there is no session id yet.
                val resp = Api.createHelpSession(deviceId, token, b64)
                sessionId = resp.getString("session_id")
                DebugLog.w(this, "session created ${sessionId.take(8)}")
            } catch (e: Exception) {
                DebugLog.w(this, "upload err ${e.message}")
                speak("网络不通，没能发起求助，请再试一次")
                return
            }
            val sid = sessionId!!
            var fillSeq = 0          // 已处理的代填版本
            var lastSeq = 0          // 已显示的标注版本
            var lastCaptureAt = 0L   // 上次续传时间，用于小幅变化的节流
            var annStr = "[]"
            var flipPending = false  // 需要立即续传（子女请求翻页或刚代填过）
            // Each turn checks the elder's stop request, polls the child's state, then uses a
            // fresh grab to decide whether to upload a new frame.
            while (!stopping && System.currentTimeMillis() < deadline) {
                Thread.sleep(500)
                // 老人点"不用帮忙"：立即停止，不等子女
                if (CaptureBridge.stopRequested) {
                    CaptureBridge.stopRequested = false
                    DebugLog.w(this, "elder stop requested")
                    speak("已经停止指导，子女看不到您的屏幕了")
                    break
                }
                // 轮询子女端：会话状态 / 翻页请求 / 代填 / 标注
                val frame = try { Api.getHelpFrame(sid, 0) } catch (e: Exception) { null }
                if (frame != null) {
                    if (frame.optString("session_status") == "ended") { endedByChild = true; break }
                    if (frame.optBoolean("advance_requested")) flipPending = true
                    // 子女代填：优先经输入法直接提交，失败则写入剪贴板让老人粘贴
                    val fillVer = frame.optInt("fill_ver", 0)
                    // Fill text is handled only when fill_ver grows, and fillSeq advances even for
                    // blank text, so no version is applied twice.
                    if (fillVer > fillSeq) {
                        val txt = frame.optString("fill_text")
                        if (txt.isNotBlank()) {
                            val committed = try {
                                ElderIme.commit(txt)
                            } catch (e: Exception) {
                                DebugLog.w(this, "fill ime err ${e.message}")
                                false
                            }
                            if (committed) {
                                DebugLog.w(this, "fill text committed via IME len=${txt.length}")
                                speak("已经帮您填好了")
                            } else {
                                try {
                                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("peldevo", txt))
                                    DebugLog.w(this, "fill text copied len=${txt.length}")
                                } catch (e: Exception) { DebugLog.w(this, "fill text err ${e.message}") }
                                speak("已经帮您填好了，请在输入框里长按一下，再点粘贴")
                            }
                            // After a fill the screen has changed, so the next upload skips the
                            // diff check.
                            flipPending = true
                        }
                        fillSeq = fillVer
                    }
                    val seq = frame.optInt("seq", 0)
                    // Each seq is shown once; annStr is also passed to diffRatio so the circled
                    // regions are left out of the change check.
                    if (frame.optString("status") == "annotated" && seq != lastSeq) {
                        annStr = frame.optJSONArray("annotations")?.toString() ?: "[]"
                        val voice = frame.optString("voice_text")
                        DebugLog.w(this, "annotation seq=$seq shapes=${annStr.length}")
                        OverlayViews.showAnnotation(applicationContext, annStr)
                        speak(if (voice.isNotBlank()) voice else "子女已经帮您标好了，请看屏幕上的红圈")
                        lastSeq = seq
                    }
                }
                // A failed grab skips the upload decision for this turn.
                val cur = grabClean() ?: continue
                if (!flipPending) {
                    // 几乎没变化 → 跳过；小幅变化 → 距上次续传不足 2.5s 跳过，否则再抓一帧确认画面已稳定
                    val d = diffRatio(lastFrame, cur, annStr)
                    if (d < 0.0008f) continue
                    if (d < 0.02f) {
                        if (System.currentTimeMillis() - lastCaptureAt < 2500) continue
                        val again = grabClean()
                        if (again == null || diffRatio(cur, again, annStr) >= 0.0008f) continue
                    }
                }
                // Annotations for the old frame are removed before the re-grab, and the 250 ms
                // pause lets the screen settle; if that grab fails, cur is uploaded instead.
                OverlayViews.removeAnnotation()
                Thread.sleep(250)
                lastFrame = grabClean() ?: cur
                val arr = ByteArrayOutputStream().also { lastFrame.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                val frameB64 = Base64.encodeToString(arr.toByteArray(), Base64.NO_WRAP)
                try {
                    // An upload failure ends the loop, and the finally block then closes the
                    // session from the elder side.
                    val r = Api.addHelpFrame(sid, deviceId, token, frameB64)
                    val newSeq = r.getInt("seq")
                    DebugLog.w(this, "frame added seq=$newSeq jpeg=${arr.size()}")
                    lastCaptureAt = System.currentTimeMillis()
                } catch (e: Exception) {
                    DebugLog.w(this, "upload err ${e.message}"); speak("网络断开了，指导已结束"); break
                }
                Thread.sleep(400)
                // Cleared only after a successful upload, so until then each turn with a good grab
                // skips the diff check.
                flipPending = false
            }
            if (endedByChild) {
                speak("子女已结束指导")
            } else {
                // The timeout message is spoken only when the deadline ended the loop, not after a
                // stop, an elder request or a network break.
                if (!stopping && System.currentTimeMillis() >= deadline) speak("指导时间到了，已自动结束")
            }
        } catch (e: Exception) {
            DebugLog.w(this, "a11y session err ${e.message}")
        } finally {
            // Runs on every exit, including the early returns above, so an exception during a grab
            // cannot leave the overlay hidden.
            OverlayViews.setOverlayVisible(true)
            // 会话不是子女结束的 → 由老人端关闭
            if (!endedByChild && sessionId != null) {
                // Close errors are ignored so cleanup still runs.
                try { Api.closeHelpSession(sessionId, "elder") } catch (e: Exception) {}
            }
            endSessionCleanup()
        }
    }

    /**
     * 求助会话：截一帧上传，等子女标注后显示红圈并播报，然后再截新帧续传；
     * 子女请求翻页时立即重截。
     */
    private fun runSession(a11yMode: Boolean = false) {
        val sp = getSharedPreferences("elder", Context.MODE_PRIVATE)
        val deviceId = sp.getString("device_id", null)
        val token = sp.getString("token", null)
        if (deviceId == null || token == null) { endSessionCleanup(); return }
        var sessionId: String? = null
        var endedByChild = false
        // Each turn captures one frame, uploads it (creating the session on the first turn), waits
        // for the child's reply to that seq, and shows any annotation before capturing again.
        loop@ while (!endedByChild && !stopping) {
            // 老人点"不用帮忙"：立即停止，不等子女
            if (CaptureBridge.stopRequested) {
                CaptureBridge.stopRequested = false
                DebugLog.w(this, "elder stop requested (mp)")
                speak("已经停止指导，子女看不到您的屏幕了")
                break@loop
            }
            // a11y：整图截取；mediaProjection：取 ImageReader 缓存帧
            val current: Bitmap = if (a11yMode) {
                if (sessionId == null) Thread.sleep(400)
                // 截图前隐藏悬浮窗，截到老人看到的干净画面
                OverlayViews.setOverlayVisible(false)
                Thread.sleep(150)
                val g = A11yShot.grab(6000)
                OverlayViews.setOverlayVisible(true)
                if (g == null) {
                    DebugLog.w(this, "a11y grab failed, end")
                    speak("截图失败，请确认截图协助已开启")
                    break@loop
                }
                g
            } else {
                // If no frame arrives within 3 s, lastBitmap stays null and the session ends
                // below.
                if (sessionId == null) {
                    val deadline = System.currentTimeMillis() + 3000
                    while (frameVersion == 0 && System.currentTimeMillis() < deadline && !stopping) Thread.sleep(40)
                    Thread.sleep(800) // 首帧到达后再等一会儿再取
                } else {
                    // Later turns wait 600 ms, then up to 1.5 s more for a version newer than the
                    // one seen; if none arrives, the cached bitmap is uploaded again.
                    val seen = frameVersion; Thread.sleep(600)
                    val deadline = System.currentTimeMillis() + 1500
                    while (frameVersion == seen && System.currentTimeMillis() < deadline && !stopping) Thread.sleep(40)
                }
                val b = lastBitmap
                if (b == null) { DebugLog.w(this, "no frame, end"); break@loop }
                b
            }
            val baos = ByteArrayOutputStream()
            current.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            DebugLog.w(this, "capture ${current.width}x${current.height} jpeg=${baos.size()} ver=$frameVersion")
            // Session creation counts as seq 1; later uploads use the seq that addHelpFrame
            // returns, and the reply poll below is keyed on it.
            val seq = try {
                if (sessionId == null) {
                    val resp = Api.createHelpSession(deviceId, token, b64)
                    sessionId = resp.getString("session_id")
                    DebugLog.w(this, "session created ${sessionId.take(8)}"); 1
                } else {
                    val r = Api.addHelpFrame(sessionId, deviceId, token, b64)
                    val s = r.getInt("seq")
                    DebugLog.w(this, "frame added seq=$s"); s
                }
            } catch (e: Exception) {
                DebugLog.w(this, "upload err ${e.message}")
                // 首传失败（从未发起成功）→ 求助没发起；续传失败 → 会话已结束
                if (sessionId == null) speak("网络不通，没能发起求助，请再试一次")
                else speak("网络断开了，指导已结束")
                break@loop
            }
            val sess = sessionId!!
            // 等待子女：标注 / 翻页请求 / 会话结束，最多 10 分钟
            var got = "[]"; var gotTxt = ""
            var advance = false; var hasAnn = false
            val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
            // Polls every 800 ms; a failed poll is retried instead of ending the session.
            while (System.currentTimeMillis() < deadline && !stopping) {
                val frame = try { Api.getHelpFrame(sess, seq) } catch (e: Exception) { null }
                if (frame == null) { Thread.sleep(800); continue }
                if (frame.optString("session_status") == "ended") { endedByChild = true; break }
                // A flip request is checked before the annotation status, so it wins when both are
                // present.
                if (frame.optBoolean("advance_requested")) { advance = true; break }
                if (frame.optString("status") == "annotated") {
                    got = frame.optJSONArray("annotations")?.toString() ?: "[]"
                    gotTxt = frame.optString("voice_text")
                    hasAnn = true; break
                }
                Thread.sleep(800)
            }
            if (endedByChild) break@loop
            // On a flip the frame is recaptured, and the wait for the new seq starts again with a
            // full 10 minutes.
            if (advance) {
                DebugLog.w(this, "child advance while pending seq=$seq, recapture")
                Thread.sleep(500)
                continue@loop
            }
            // A stop that cut the wait short ends quietly; the close after the loop ends the session.
            if (!hasAnn && stopping) break@loop
            // Reached after 10 minutes with no annotation, flip or end.
            if (!hasAnn) {
                try { Api.closeHelpSession(sess) } catch (e: Exception) {}
                speak("子女没有回复，已结束求助")
                break@loop
            }
            // 标注 → 显示红圈 + 播语音 → 停留一段时间 → 再截新图续传
            DebugLog.w(this, "annotation seq=$seq shapes=${got.length}")
            OverlayViews.showAnnotation(applicationContext, got)
            speak(if (gotTxt.isNotBlank()) gotTxt else "子女已经帮您标好了，请看屏幕上的红圈")
            if (a11yMode) {
                // 等老人操作后屏幕变化或子女请求翻页 → 下一轮重截；子女结束 → 退出
                val poll = System.currentTimeMillis() + 180_000L
                while (System.currentTimeMillis() < poll && !stopping) {
                    Thread.sleep(1000)
                    val frame = try { Api.getHelpFrame(sess, seq) } catch (e: Exception) { null }
                    if (frame != null) {
                        if (frame.optString("session_status") == "ended") { endedByChild = true; break }
                        if (frame.optBoolean("advance_requested")) break
                    }
                    val cur = A11yShot.grab(4000) ?: continue
                    if (diffRatio(current, cur, got) > 0.02f) {
                        DebugLog.w(this, "screen changed after annotation")
                        break
                    }
                }
                if (endedByChild) break@loop
            } else {
                // 红圈停留 6 秒
                val poll = System.currentTimeMillis() + 6000
                // Sleeping in 100 ms steps lets a stop end the pause quickly.
                while (System.currentTimeMillis() < poll && !stopping) Thread.sleep(100)
            }
            OverlayViews.removeAnnotation()
            Thread.sleep(500)
        }
        // Leaving the loop for any reason other than the child ending it closes the session from
        // the elder side.
        if (endedByChild) speak("子女已结束指导")
        if (!endedByChild && sessionId != null) { try { Api.closeHelpSession(sessionId, "elder") } catch (e: Exception) {} }
        endSessionCleanup()
    }

    /**
     * 比较两帧的差异像素比例。尺寸不同视为全变（1）。
     * 忽略顶部 170 像素、右侧 110 像素宽且位于 57%~69% 高度的区域，以及圆形标注覆盖区。
     */
    private fun diffRatio(a: Bitmap, b: Bitmap, shapesJson: String): Float {
        if (a.width != b.width || a.height != b.height) return 1f
        val w = a.width; val h = a.height
        // Both frames are read into full pixel arrays of w*h ints each.
        val pa = IntArray(w * h); val pb = IntArray(w * h)
        a.getPixels(pa, 0, w, 0, 0, w, h); b.getPixels(pb, 0, w, 0, 0, w, h)
        val minSide = minOf(w, h)
        // Unparseable JSON counts as no shapes, so no extra area is left out.
        val shapes = try { JSONArray(shapesJson) } catch (e: Exception) { JSONArray() }
        var count = 0; var diff = 0
        for (y in 0 until h) {
            if (y < 170) { continue }
            for (x in 0 until w) {
                if (x > w - 110 && y in (h * 0.57).toInt()..(h * 0.69).toInt()) continue
                // 跳过圆形标注内的像素（半径外扩 16 像素）
                var onMark = false
                for (i in 0 until shapes.length()) {
                    val s = shapes.optJSONObject(i) ?: continue
                    if (s.optString("type") != "circle") continue
                    // Shape values are fractions: cx and cy scale by width and height, r by the
                    // shorter side, with defaults 0.5, 0.5 and 0.06; e.g. on 720x1280 the default
                    // circle is centred at (360, 640) with radius 0.06*720+16 = 59.2.
                    val cx = s.optDouble("cx", .5).toFloat() * w; val cy = s.optDouble("cy", .5).toFloat() * h
                    val r = s.optDouble("r", .06).toFloat() * minSide + 16f
                    val dx = x - cx; val dy = y - cy
                    if (dx * dx + dy * dy < r * r) { onMark = true; break }
                }
                if (onMark) continue
                count++
                val ca = pa[y * w + x]; val cb = pb[y * w + x]
                // Sums the absolute differences of the red, green and blue bytes, ignoring alpha;
                // e.g. differences of 30, 20 and 15 give 65, which counts as changed.
                val d = abs(((ca shr 16) and 0xff) - ((cb shr 16) and 0xff)) +
                        abs(((ca shr 8) and 0xff) - ((cb shr 8) and 0xff)) +
                        abs((ca and 0xff) - (cb and 0xff))
                if (d > 60) diff++          // 差异像素（三通道差之和 > 60）
            }
        }
        // Returns 0 when every pixel was excluded, so such frames count as unchanged.
        return if (count == 0) 0f else diff.toFloat() / count
    }

    /** 在主线程用 TTS 播报。 */
    private fun speak(text: String) {
        // TTS calls are posted to the main thread; QUEUE_FLUSH cuts off anything still being
        // spoken, and once cleanup has nulled tts the call does nothing.
        mainHandler.post {
            try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "elder-svc") } catch (e: Exception) {}
        }
    }

    /** 清理会话残留（标志 / 覆盖层 / 系统资源 / 前台服务），幂等，供各退出路径统一收口。 */
    private fun endSessionCleanup() {
        if (cleaned) return
        cleaned = true
        // Setting stopping makes a still-running session loop exit at its next check.
        stopping = true
        CaptureBridge.sessionActive = false
        CaptureBridge.stopRequested = false
        try { OverlayViews.removeAnnotation() } catch (e: Exception) {}
        try { OverlayViews.hideSessionBanner() } catch (e: Exception) {}
        try { OverlayViews.setBallState("idle") } catch (e: Exception) {}
        // Each release is wrapped on its own so one failure does not skip the rest; fields still
        // null, such as in accessibility mode, are skipped by ?.
        try { vd?.release() } catch (e: Exception) {}
        try { reader?.close() } catch (e: Exception) {}
        try { projection?.stop() } catch (e: Exception) {}
        try { tts?.stop(); tts?.shutdown() } catch (e: Exception) {}
        tts = null
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
        // stopSelf leads to onDestroy, which finds cleaned set and does nothing more.
        stopSelf()
    }

    override fun onDestroy() {
        // Setting stopping first lets a worker loop exit even if the cleanup below throws.
        stopping = true
        // 兜底：尚未清理过则清理
        try { if (!cleaned) endSessionCleanup() } catch (e: Exception) {}
        super.onDestroy()
    }

    private fun startAsForeground(a11yMode: Boolean = false) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every start; creating a channel whose id already exists does
        // not add a duplicate.
        nm.createNotificationChannel(NotificationChannel("capture", "屏幕协助", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "capture")
            .setContentTitle("子女正在帮您操作")
            .setContentText("指导期间会截取当前屏幕给子女看，可随时让子女结束")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .build()
        // API 34+ needs an explicit type, specialUse in accessibility mode and mediaProjection
        // otherwise; on API 29–33, accessibility mode starts without a type.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(2, n, if (a11yMode) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else if (Build.VERSION.SDK_INT >= 29 && !a11yMode)
            startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(2, n)
    }

    /**
     * The service is started only, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * Covers the overlay permission flow and the draggable help ball. It then covers screen-help
 * sessions through A11yShot and, with SDK_INT forced to 29, through projection consent. A session
 * starts by setting CaptureBridge.requestCapture and then running by hand the ScreenCapService
 * intent the app starts. The child's side is played by posting to the backend's session endpoints.
 * Results are read from WindowManager overlays, the clipboard, the spoken text and the backend's
 * session record.
 */
package com.peldevo.launcher

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.peldevo.stub.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Jobs 8-10: the overlay button and float ball, and screen-help sessions in both capture modes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenshotBitmap::class])
class ScreenHelpTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubBackend
    private var a11y: A11yShot? = null
    @Before fun start() { stub = StubBackend() }
    @After fun stop() {
        // The service's connection is process-wide; unbind it as the system would.
        a11y?.let { ReflectionHelpers.callInstanceMethod<Boolean>(it, "onUnbind", ReflectionHelpers.ClassParameter(Intent::class.java, null)) }
        Screen.closeAll(); stub.stop()
    }

    /**
     * Lists every view added to the application's WindowManager, where the ball, the banner and
     * the annotation overlays appear.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * The session banner is the overlay holding a TextView with the stop text.
     */
    private fun banner(): View? = overlays().firstOrNull { v -> Screen.textViews(v).any { it.text == "停止" } }
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test fun overlayButtonThenFloatBallDragsAndAsksForCapture() {
        val act = Screen.launch()
        Screen.bind(stub, act, "[]")
        val button = "📱 开启 PeldeVo 顶部悬浮菜单（应用内首页）"
        Screen.waitFor { Screen.texts(act.window.decorView).contains(button) }
        Screen.click(act.window.decorView, button)
        // Without overlay permission, the button opens the overlay settings for this package.
        shadowOf(app).nextStartedActivity.let { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action); assertEquals("package:${app.packageName}", it.dataString) }

        ShadowSettings.setCanDrawOverlays(true)
        // Once canDrawOverlays is true, the app adds the ball on its own and the menu button
        // disappears.
        Screen.waitFor { overlays().any { it is TextView && it.text == "帮" } }
        Screen.waitFor { !Screen.texts(act.window.decorView).contains(button) }
        val ball = overlays().first { it is TextView && it.text == "帮" }
        val lp = ball.layoutParams as WindowManager.LayoutParams
        val edge = lp.x; val y = lp.y
        // A drag moves the ball and snaps it back to the right edge at the new height.
        touch(ball, MotionEvent.ACTION_DOWN, 100f, 100f); touch(ball, MotionEvent.ACTION_MOVE, 40f, 60f)
        // Moving from (100,100) to (40,60) shifts x by -60 while the finger is down, so x becomes
        // edge - 60.
        assertEquals(edge - 60, lp.x)
        touch(ball, MotionEvent.ACTION_UP, 40f, 60f)
        // On release, x snaps back to edge while y keeps the -40 from the drag, and the drag
        // starts nothing.
        assertEquals(listOf(edge, y - 40), listOf(lp.x, lp.y))
        assertEquals(null, shadowOf(app).peekNextStartedActivity())

        // A tap brings MainActivity forward; with the accessibility service off, the user is sent to turn it on.
        touch(ball, MotionEvent.ACTION_DOWN, 40f, 60f); touch(ball, MotionEvent.ACTION_UP, 42f, 61f)
        // A move of only 2 by 1 pixels counts as a tap.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        Screen.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals("请在无障碍里打开「长辈桌面 · 截图协助」", ShadowToast.getTextOfLatestToast())
        assertEquals("还差一步：在无障碍设置里找到长辈桌面，把截图协助开关打开就好", spoken())
    }

    /** Registers, connects the accessibility service, asks for a capture and runs the service it starts; returns the session. */
    private fun startA11ySession(): StubBackend.Session {
        val act = Screen.launch()
        Screen.waitFor { Screen.shownCode(act) != null }
        // onServiceConnected is called by reflection, so A11yShot's instance is set as if the
        // system had connected it.
        a11y = Robolectric.setupService(A11yShot::class.java).also { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }
        CaptureBridge.requestCapture = true
        Screen.waitFor { shadowOf(app).peekNextStartedService() != null }
        val svc = shadowOf(app).nextStartedService
        // With A11yShot connected, the capture request starts the service with a11y set and no
        // consent step.
        assertTrue(svc.getBooleanExtra("a11y", false))
        // Robolectric only records started services, so the intent is run by hand.
        Robolectric.buildService(ScreenCapService::class.java, svc).create().startCommand(0, 1)
        assertTrue(CaptureBridge.sessionActive)
        Screen.waitFor { stub.sessions.isNotEmpty() }
        assertTrue(banner() != null)
        return stub.sessions.values.single()
    }
    private fun child(s: StubBackend.Session, path: String, body: JSONObject) = assertEquals(200, Screen.post("${stub.url}/api/help/sessions/${s.id}/$path", body))
    private fun assertRestored() {
        Screen.waitFor { !CaptureBridge.sessionActive }
        Screen.waitFor { banner() == null }
        // Restored means the session flag is off and no banner or annotation overlay is left.
        assertFalse(overlays().any { it.javaClass.simpleName == "AnnotationView" })
    }

    @Test fun a11ySessionShowsAnnotationFillsTextAndStopsOnBanner() {
        val s = startA11ySession()
        child(s, "annotate", JSONObject().put("seq", 1).put("voice_text", "点绿色的按钮")
            .put("annotations", JSONArray("""[{"type":"circle","cx":0.5,"cy":0.6,"r":0.1}]""")))
        Screen.waitFor { spoken() == "点绿色的按钮" }
        assertTrue(overlays().any { it.javaClass.simpleName == "AnnotationView" })

        // Without the input method active, the fill text goes to the clipboard, and a fresh frame follows.
        child(s, "filltext", JSONObject().put("text", "13800138000"))
        Screen.waitFor { spoken() == "已经帮您填好了，请在输入框里长按一下，再点粘贴" }
        assertEquals("13800138000", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        Screen.waitFor { s.frames.size == 2 }

        Screen.textViews(banner()!!).first { it.text == "停止" }.performClick()
        Screen.waitFor { s.status == "ended" }
        // Tapping stop closes the session from this side, and the backend records elder as the one
        // who ended it.
        assertEquals("elder", s.endedBy)
        assertRestored()
    }

    @Test fun a11ySessionReuploadsOnPageFlipAndEndsWhenTheChildEndsIt() {
        val s = startA11ySession()
        child(s, "advance", JSONObject())
        Screen.waitFor { s.frames.size == 2 }
        // Closing from the child's side has to end capture here as well.
        child(s, "close", JSONObject().put("ended_by", "child"))
        assertRestored()
        assertEquals("child", s.endedBy) // not closed again from the elder's side
    }

    @Test fun belowApi30CaptureAsksConsentAndStartsTheServiceWithIt() {
        val act = Screen.launch()
        // SDK_INT stays at 29 only until the consent activity is requested. It is restored to 35
        // even if waiting fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            CaptureBridge.requestCapture = true
            Screen.waitFor { shadowOf(act).peekNextStartedActivityForResult() != null }
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        val consent = shadowOf(act).nextStartedActivityForResult.intent
        val granted = Intent().putExtra("projection", "granted")
        // Returning RESULT_OK with a marked intent plays the user's consent. The service must then
        // receive both the code and that same data intent.
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, granted)
        Screen.waitFor { shadowOf(app).peekNextStartedService() != null }
        val svc = shadowOf(app).nextStartedService
        assertEquals(ScreenCapService::class.java.name, svc.component?.className)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("code", 0))
        assertEquals("granted", svc.getParcelableExtra<Intent>("data")!!.getStringExtra("projection"))
    }
}

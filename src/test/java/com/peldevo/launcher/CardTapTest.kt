/*
 * Drives MainActivity under Robolectric against a StubBackend. show binds the device to the given
 * card JSON and waits until every card title is on screen. tap clicks a card by its title, while
 * started and spoken read the next launched intent and the last text-to-speech line. Each test
 * checks what one kind of tap leads to: speech then the launch, a confirm dialog, the CALL_PHONE
 * permission flow, one intent per action type, and failure text that is both toasted and spoken.
 * stop closes every launched activity before stopping the backend.
 */
package com.peldevo.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.peldevo.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Job 6: tapping a card on the bound main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that the whole grid composes
class CardTapTest {
    private lateinit var stub: StubBackend
    private lateinit var act: MainActivity
    @Before fun start() { stub = StubBackend() }
    @After fun stop() { Screen.closeAll(); stub.stop() }

    /**
     * Builds one card's JSON, with its title doubling as its id. extra is spliced in after the
     * action object, so it must begin with a comma, as in ,"confirm":true.
     */
    private fun card(title: String, type: String, params: String = "{}", extra: String = "") =
        """{"id":"$title","title":"$title","action":{"type":"$type","params":$params}$extra}"""

    private fun show(vararg cards: String) {
        act = Screen.launch()
        Screen.bind(stub, act, cards.joinToString(",", "[", "]"))
        val titles = cards.map { org.json.JSONObject(it).getString("title") }
        Screen.waitFor { Screen.texts(act.window.decorView).containsAll(titles) }
    }
    private fun tap(title: String) = Screen.click(act.window.decorView, title)
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
    /**
     * nextStartedActivity removes the intent it returns, so each call sees only launches made
     * since the previous call, and null when there were none.
     */
    private fun started() = shadowOf(act).nextStartedActivity
    /**
     * Registers a launcher activity for pkg so that getLaunchIntentForPackage finds it. Without
     * it, open_app and wechat_video report the app as not installed.
     */
    private fun installLauncherApp(pkg: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test fun tapSpeaksVoiceTextOrTitleAndOpensTheWeb() {
        show(card("新闻", "open_web", """{"url":"https://example.com/n"}""", ""","voice_text":"看看新闻""""),
            card("天气", "open_web", """{"url":"https://example.com/w"}"""))
        tap("新闻")
        // voice_text is spoken when the card has one; the second card has none, so its title is
        // spoken instead.
        assertEquals("看看新闻", spoken())
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Uri.parse("https://example.com/n"), it.data) }
        tap("天气")
        assertEquals("天气", spoken())
        assertEquals(Uri.parse("https://example.com/w"), started().data)
    }

    @Test fun confirmCardRunsOnlyOnConfirm() {
        show(card("买菜", "open_web", """{"url":"https://example.com/shop"}""", ""","confirm":true"""))
        tap("买菜")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, Screen.texts(dialog.window!!.decorView).contains("请确认"))
        // Before confirmation nothing is launched, and cancelling closes the dialog without
        // launching.
        assertNull(started())
        Screen.click(dialog.window!!.decorView, "取消")
        assertFalse(dialog.isShowing)
        assertNull(started())

        tap("买菜")
        val again = ShadowDialog.getLatestDialog()
        Screen.click(again.window!!.decorView, "确定")
        assertFalse(again.isShowing)
        assertEquals(Uri.parse("https://example.com/shop"), started().data)
    }

    @Test fun phoneCallAsksForPermissionThenDials() {
        // CALL_PHONE is not granted in a fresh environment, so the first tap has to ask for it.
        show(card("打电话", "phone_call", """{"number":"10086"}"""))
        tap("打电话")
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action) // the system's prompt, no call yet
        // The grant is recorded on the application before the result callback is delivered, so the
        // dial that follows passes the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        started().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals(Uri.parse("tel:10086"), it.data) }

        // Once granted, a tap dials at once.
        shadowOf(act).clearNextStartedActivities()
        tap("打电话")
        assertEquals(Uri.parse("tel:10086"), started().data)
    }

    @Test fun eachActionTypeStartsItsIntent() {
        installLauncherApp("com.tencent.mm"); installLauncherApp("com.example.clock")
        // The shortcut name is a full intent URI, the form openPinnedShortcut parses back with
        // URI_INTENT_SCHEME.
        val shortcut = Intent("com.example.SHOW_ALARMS").setPackage("com.example.clock").toUri(Intent.URI_INTENT_SCHEME)
        show(card("地图", "url_scheme", """{"uri":"geo:0,0?q=home"}"""),
            card("视频", "wechat_video"),
            card("短信", "sms", """{"number":"10086","text":"你好"}"""),
            card("时钟", "open_app", """{"package":"com.example.clock"}"""),
            card("闹钟", "pinned_shortcut", org.json.JSONObject().put("name", shortcut).toString()))
        tap("地图"); assertEquals(Uri.parse("geo:0,0?q=home"), started().data)
        // wechat_video opens the installed package's launcher activity, so the assertion checks
        // the component's package.
        tap("视频"); assertEquals("com.tencent.mm", started().component?.packageName)
        tap("短信"); started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:10086", it.dataString); assertEquals("你好", it.getStringExtra("sms_body")) }
        tap("时钟"); assertEquals("com.example.clock", started().component?.packageName)
        tap("闹钟"); assertEquals("com.example.SHOW_ALARMS", started().action)
    }

    @Test fun failingActionAndUnknownTypeAreShownAndSpoken() {
        // com.example.none is never registered, so openPackage finds no launch intent; fly matches
        // no action type.
        show(card("没装", "open_app", """{"package":"com.example.none"}"""), card("飞行", "fly"))
        tap("没装")
        assertEquals("没有安装这个应用", ShadowToast.getTextOfLatestToast())
        assertEquals("没有安装这个应用", spoken())
        tap("飞行")
        // An unknown type gets its own message naming the type, and neither card launches
        // anything.
        assertEquals("不支持的动作类型：fly", ShadowToast.getTextOfLatestToast())
        assertEquals("不支持的动作类型：fly", spoken())
        assertNull(started())
    }
}

package com.peldevo.launcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.peldevo.stub.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: pump the main looper (advancing its clock) until a condition holds, read the Compose screen's texts, post as the child. */
object Screen {
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    fun launch(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).also { launched += it }.setup().get()
    /** Compose's main dispatcher outlives a test: end the polling loops and drain their callbacks. */
    fun closeAll() {
        launched.forEach { it.pause().stop().destroy() }; launched.clear()
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
    }

    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (cond()) return
            Thread.sleep(40)
        }
        throw AssertionError("condition not met in ${timeoutMs} ms")
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** The screen's semantics tree, laid out first: Compose lays out changed content when it draws, which Robolectric doesn't. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun semantics(v: View): SemanticsNode? = root(v)?.let { it.measureAndLayoutForTest(); it.semanticsOwner.unmergedRootSemanticsNode }
    private fun textsOf(n: SemanticsNode): List<String> =
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } + n.children.flatMap { textsOf(it) }

    fun texts(v: View): List<String> = semantics(v)?.let { textsOf(it) } ?: emptyList()

    fun shownCode(act: MainActivity): String? = texts(act.window.decorView).firstOrNull { it.startsWith("配对码：") && it.length > 4 }?.removePrefix("配对码：")

    /** Waits for the pair code, confirms it as the child 小明 and sets the device's cards; returns the device. */
    fun bind(stub: StubBackend, act: MainActivity, cards: String): StubBackend.Device {
        var code: String? = null
        waitFor { shownCode(act).also { code = it } != null }
        val d = stub.devices.values.single()
        assertEquals(200, post(stub.url + "/api/bindings/confirm", JSONObject().put("pair_code", code).put("child_name", "小明")))
        post(stub.url + "/api/devices/${d.id}/cards", JSONObject().put("cards", JSONArray(cards)))
        return d
    }

    /** Taps the innermost clickable node that holds [text], as a finger would. */
    fun click(v: View, text: String) {
        fun find(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { find(it) }
            ?: n.takeIf { SemanticsActions.OnClick in n.config && text in textsOf(n) }
        val node = semantics(v)?.let { find(it) } ?: throw AssertionError("nothing to tap: $text")
        node.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The TextViews of a plain view tree, such as an overlay window. */
    fun textViews(v: View): List<android.widget.TextView> = (v as? android.widget.TextView)?.let { listOf(it) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textViews(g.getChildAt(it)) } } ?: emptyList()

    /** POSTs JSON to the stand-in, as the child's side does; returns the status code. */
    fun post(url: String, body: JSONObject): Int = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        responseCode.also { disconnect() }
    }
}

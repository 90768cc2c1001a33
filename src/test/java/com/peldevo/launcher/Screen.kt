package com.peldevo.launcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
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

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun texts(v: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { out += it.text }
            n.children.forEach { walk(it) }
        }
        // Compose lays out changed content when it draws, which Robolectric doesn't; lay it out as a frame would.
        root(v)?.let { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** POSTs JSON to the stand-in, as the child's side does; returns the status code. */
    fun post(url: String, body: JSONObject): Int = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        responseCode.also { disconnect() }
    }
}

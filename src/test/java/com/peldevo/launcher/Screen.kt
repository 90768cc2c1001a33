package com.peldevo.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.Shadows.shadowOf

/** Test helpers: pump the main looper until a condition holds, and read the Compose screen's texts. */
object Screen {
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(40)
        }
        throw AssertionError("condition not met in ${timeoutMs} ms")
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    fun texts(v: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { out += it.text }
            n.children.forEach { walk(it) }
        }
        root(v)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
}

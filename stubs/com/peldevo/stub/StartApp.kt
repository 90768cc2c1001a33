/*
 * The start (stubs/): starts the stand-in backend and the real MainActivity under Robolectric, this
 * project's host, pumps the main looper so the polling loop runs, and prints what the screen shows
 * whenever it changes, until stopped with Ctrl-C. Run by the README's start command.
 */
package com.peldevo.stub

import com.peldevo.launcher.MainActivity
import com.peldevo.launcher.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val stub = StubBackend()
        println("stand-in backend at ${stub.url}; confirm a pair code with POST /api/bindings/confirm")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var last = listOf<String>()
        while (true) {
            try { Screen.waitFor(500) { false } } catch (_: AssertionError) {}
            val now = Screen.texts(act.window.decorView)
            if (now != last) { println(now.joinToString("\n", "---\n")); last = now }
        }
    }
}

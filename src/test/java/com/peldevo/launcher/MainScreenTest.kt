package com.peldevo.launcher

import android.content.Context
import com.peldevo.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var stub: StubBackend
    @Before fun start() { stub = StubBackend() }
    @After fun stop() { stub.stop() }

    @Test fun startRegistersAndShowsPairCode() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = act.getSharedPreferences("elder", Context.MODE_PRIVATE)
        Screen.waitFor { Screen.texts(act.window.decorView).any { it.startsWith("配对码：") && it.length > 4 } }
        val id = prefs.getString("device_id", null)!!
        assertEquals(stub.devices[id]!!.token, prefs.getString("token", null))
        assertTrue(Screen.texts(act.window.decorView).contains("配对码：" + stub.devices[id]!!.pairCode))
    }
}

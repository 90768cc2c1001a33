/*
 * Checks MainActivity before and after binding against a StubBackend, polling its Compose texts
 * and its elder preferences. It covers registration that a relaunch reuses, and refreshing a pair
 * code near its expiry. It also covers binding that shows the child's name and stores the acked
 * cards, an app list uploaded once per binding id, and retrying after the server was unreachable.
 * Server-side fields are changed under synchronized(stub) while the activity keeps polling.
 */
package com.peldevo.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.peldevo.stub.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var stub: StubBackend
    @Before fun start() { stub = StubBackend() }
    @After fun stop() { Screen.closeAll(); stub.stop() }

    private fun launch() = Screen.launch()
    private fun texts(act: MainActivity) = Screen.texts(act.window.decorView)
    private fun shownCode(act: MainActivity) = Screen.shownCode(act)
    private fun bind(act: MainActivity, cards: String) = Screen.bind(stub, act, cards)

    @Test fun startRegistersAndRestartReusesIdentity() {
        val act = launch()
        val prefs = act.getSharedPreferences("elder", Context.MODE_PRIVATE)
        Screen.waitFor { shownCode(act) != null }
        val id = prefs.getString("device_id", null)!!
        assertEquals(stub.devices[id]!!.token, prefs.getString("token", null))
        assertEquals(stub.devices[id]!!.pairCode, shownCode(act))
        Screen.waitFor { texts(act).contains("等待子女扫码绑定") }

        val again = launch()
        Screen.waitFor { shownCode(again) != null }
        // The second launch does not register again: the backend still holds only the device id
        // from the first.
        assertEquals(listOf(id), stub.devices.keys.toList())
        assertEquals(stub.devices[id]!!.pairCode, shownCode(again))
    }

    @Test fun expiringPairCodeIsRefreshed() {
        val act = launch()
        Screen.waitFor { shownCode(act) != null }
        val first = shownCode(act)
        val d = stub.devices.values.single()
        // An expiry 10 seconds ahead puts the code close to expiring. The activity then fetches a
        // new code, whose expiry the last assert requires to be more than 30 seconds away.
        synchronized(stub) { d.pairExpires = System.currentTimeMillis() / 1000 + 10 }
        Screen.waitFor { shownCode(act) != first }
        assertEquals(d.pairCode, shownCode(act))
        assertTrue(d.pairExpires - System.currentTimeMillis() / 1000 > 30)
    }

    @Test fun bindingShowsChildAndCachesAckedCards() {
        val act = launch()
        val d = bind(act, """[{"id":"c1","title":"给女儿打电话","action":{"type":"phone_call","params":{"number":"10086"}}}]""")
        Screen.waitFor { texts(act).contains("给女儿打电话") }
        assertTrue(texts(act).any { it.startsWith("已绑定：小明") })
        // Preferences are read only after the ack for version 1 has reached the server.
        Screen.waitFor { d.acked == 1 }
        val prefs = act.getSharedPreferences("elder", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("acked_version", 0))
        assertEquals("c1", JSONArray(prefs.getString("cards_json", "[]")).getJSONObject(0).getString("id"))

        // A new binding id starts from an empty config, even though the version is unchanged.
        synchronized(stub) { d.bindingId = "second"; d.cards = JSONArray() }
        Screen.waitFor { !texts(act).contains("给女儿打电话") }
        assertEquals("second", prefs.getString("binding_id", null))
    }

    @Test fun appListIsUploadedOncePerBindingAndPackage() {
        val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Two launcher activities, A and B, in one package give two resolve entries, yet the
        // upload must list the package once.
        for (name in listOf("A", "B")) pm.addResolveInfoForIntent(main, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.clock"; this.name = name }
        })
        val act = launch()
        val d = bind(act, "[]")
        Screen.waitFor { d.apps != null }
        val apps = d.apps!!
        assertEquals(1, (0 until apps.length()).count { apps.getJSONObject(it).getString("package") == "com.example.clock" })
        // Clearing apps lets any second upload show up as a non-null value.
        synchronized(stub) { d.apps = null }
        // Two later config changes show that whole passes ran without a second upload.
        for (title in listOf("一", "二")) {
            Screen.post(stub.url + "/api/devices/${d.id}/cards", JSONObject().put("cards", JSONArray().put(JSONObject().put("id", title).put("title", title))))
            Screen.waitFor { texts(act).contains(title) }
        }
        assertNull(d.apps)
        synchronized(stub) { d.bindingId = "second" }
        // Changing bindingId alone brings a new upload.
        Screen.waitFor { d.apps != null }
    }

    @Test fun unreachableServerShowsFailureAndRetries() {
        // With the backend stopped, registration fails. The new StubBackend started next is what
        // the activity's retry reaches.
        stub.stop()
        val act = launch()
        Screen.waitFor { texts(act).any { it.startsWith("连接服务器失败：") } }
        stub = StubBackend()
        Screen.waitFor { shownCode(act) != null }
        // A stored token shows that registration succeeded on the retry.
        assertNotEquals(null, act.getSharedPreferences("elder", Context.MODE_PRIVATE).getString("token", null))
    }
}

/*
 * Exercises Api against a fresh StubBackend for each test, so every test registers its own device.
 * The first test takes one device through registration, pairing, config fetch and ack, app upload,
 * help requests and a help session, checking stub.devices for what reached the server. The other
 * tests check the error message format and the defaults that parseConfig and parseCards fill in.
 */
package com.peldevo.launcher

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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var stub: StubBackend
    @Before fun start() { stub = StubBackend() }
    @After fun stop() { stub.stop() }

    @Test fun callsReachTheBackend() {
        val reg = Api.register(null, "m", "15", "1")
        val id = reg.getString("device_id"); val token = reg.getString("token")
        val pending = Api.binding(id, token)
        assertFalse(pending.getBoolean("bound"))
        val fresh = Api.refreshPair(id)
        assertTrue(fresh.getString("qr_content").contains(fresh.getString("pair_code")))
        // With the server at version 3, asking with version 0 returns the full cards, while asking
        // again with 3 gives notModified.
        stub.devices[id]!!.apply { cards = JSONArray("""[{"id":"c1","title":"电话","action":{"type":"phone_call","params":{"number":"1"}}}]"""); version = 3 }
        val cfg = Api.parseConfig(Api.config(id, token, 0))
        assertEquals(3, cfg.version); assertEquals("phone_call", cfg.cards[0].actionType)
        assertTrue(Api.parseConfig(Api.config(id, token, 3)).notModified)
        Api.ack(id, token, 3); assertEquals(3, stub.devices[id]!!.acked)
        Api.uploadApps(id, token, JSONArray().put(JSONObject().put("pkg", "a")))
        assertEquals(1, stub.devices[id]!!.apps!!.length())

        val rid = Api.createHelpRequest(id, token, "x").getString("request_id")
        assertEquals("open", Api.getHelpRequest(rid).getString("status"))
        assertEquals("closed", Api.closeHelpRequest(rid).getString("status"))

        val sid = Api.createHelpSession(id, token, "x").getString("session_id")
        assertEquals(2, Api.addHelpFrame(sid, id, token, "y").getInt("seq"))
        Api.advanceHelpSession(sid); Api.fillHelpText(sid, "你好")
        // Frame 0 here returns the latest frame, seq 2, carrying the fill text and the advance
        // flag set by the two calls just before.
        val f = Api.getHelpFrame(sid, 0)
        assertEquals(2, f.getInt("seq")); assertEquals("你好", f.getString("fill_text")); assertTrue(f.getBoolean("advance_requested"))
        Api.closeHelpSession(sid)
        assertEquals("ended", Api.getHelpFrame(sid, 0).getString("session_status"))
    }

    @Test fun errorsCarryTheStatusCode() {
        val reg = Api.register(null, "m", "15", "1")
        val e = runCatching { Api.binding(reg.getString("device_id"), "wrong") }.exceptionOrNull()
        // A non-success reply surfaces as an exception whose message is HTTP followed by the
        // status code; a wrong token gives 401.
        assertEquals("HTTP 401", e?.message)
    }

    @Test fun parseCardsDropsNonObjectsAndFillsDefaults() {
        val cards = Api.parseCards(JSONArray("""[{"id":"a"}, 5]"""))
        assertEquals(1, cards.size)
        assertEquals("#2F80ED", cards[0].color); assertEquals("", cards[0].actionType)
        val empty = Api.parseConfig(JSONObject())
        assertEquals(0, empty.version); assertTrue(empty.cards.isEmpty()); assertFalse(empty.notModified)
    }
}

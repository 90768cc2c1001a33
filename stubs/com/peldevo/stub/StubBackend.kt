/*
 * Stand-in backend (stubs/): a small in-memory replacement of the app's JSON-over-HTTP server, for
 * runs and tests on this machine. It serves the paths that Api calls and the child's side that the
 * jobs need (confirm a pair code, set a device's cards, annotate a help frame). Port: the argument,
 * else the system property peldevo.stub.port, else any free port; Api.BASE is pointed at url.
 */
package com.peldevo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(port: Int = Integer.getInteger("peldevo.stub.port", 0)) {
    class Device(val id: String, var token: String) {
        var pairCode = ""; var pairExpires = 0L; var bindingId = ""; var childName = ""
        var version = 0; var cards = JSONArray(); var acked = 0; var apps: JSONArray? = null
    }
    class Frame(val seq: Int) { var annotations: JSONArray? = null; var voice = "" }
    class Session(val id: String, val deviceId: String) {
        val frames = mutableListOf<Frame>(); var status = "open"; var endedBy = ""
        var advance = false; var fillText = ""; var fillVer = 0
    }

    val devices = LinkedHashMap<String, Device>()
    val sessions = LinkedHashMap<String, Session>()
    val requests = LinkedHashMap<String, String>()
    /** Seconds a new pair code stays valid. */
    var pairTtl = 600L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init { server.createContext("/") { ex -> handle(ex) }; server.start() }
    fun stop() = server.stop(0)

    private class Fail(val code: Int, msg: String) : Exception(msg)

    @Synchronized private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val text = ex.requestBody.bufferedReader().readText()
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
            200 to route(ex.requestMethod, ex.requestURI.path.trim('/').split("/"), q, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Fail) { e.code to JSONObject().put("error", e.message) }
        catch (e: Exception) { 400 to JSONObject().put("error", e.toString()) }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
    }

    private fun device(id: String, token: String?): Device {
        val d = devices[id] ?: throw Fail(404, "no device")
        if (d.token != token) throw Fail(401, "bad token")
        return d
    }
    private fun newPair(d: Device) {
        d.pairCode = (100000..999999).random().toString(); d.pairExpires = System.currentTimeMillis() / 1000 + pairTtl
    }
    private fun session(id: String) = sessions[id] ?: throw Fail(404, "no session")

    private fun route(m: String, p: List<String>, q: Map<String, String>, b: JSONObject): JSONObject = when {
        m == "POST" && p == listOf("api", "devices", "register") -> {
            val id = b.optString("device_id").takeIf { it.isNotEmpty() && b.opt("device_id") != JSONObject.NULL } ?: UUID.randomUUID().toString()
            val d = devices.getOrPut(id) { Device(id, "") }.also { it.token = UUID.randomUUID().toString(); newPair(it) }
            JSONObject().put("device_id", d.id).put("token", d.token)
        }
        m == "GET" && p.size == 4 && p[3] == "binding" -> device(p[2], q["token"]).let { d ->
            if (d.bindingId.isNotEmpty()) JSONObject().put("bound", true).put("child_name", d.childName).put("binding_id", d.bindingId)
            else JSONObject().put("bound", false).put("pair_code", d.pairCode).put("pair_expires", d.pairExpires)
        }
        m == "POST" && p.size == 5 && p[3] == "pair" && p[4] == "refresh" -> {
            val d = devices[p[2]] ?: throw Fail(404, "no device")
            newPair(d)
            JSONObject().put("pair_code", d.pairCode).put("pair_expires", d.pairExpires).put("qr_content", "peldevo://bind?code=${d.pairCode}")
        }
        m == "POST" && p == listOf("api", "bindings", "confirm") -> {
            val d = devices.values.firstOrNull { it.pairCode == b.optString("pair_code") && it.pairExpires >= System.currentTimeMillis() / 1000 }
                ?: throw Fail(404, "unknown or expired pair code")
            d.bindingId = UUID.randomUUID().toString(); d.childName = b.optString("child_name"); d.pairCode = ""
            d.version = 0; d.cards = JSONArray(); d.acked = 0; d.apps = null
            JSONObject().put("binding_id", d.bindingId).put("device_id", d.id)
        }
        m == "POST" && p.size == 4 && p[3] == "cards" -> devices[p[2]]!!.let { d ->
            d.cards = b.getJSONArray("cards"); d.version++
            JSONObject().put("version", d.version)
        }
        m == "GET" && p.size == 4 && p[3] == "config" -> device(p[2], q["token"]).let { d ->
            if (d.version > 0 && q["since"]?.toIntOrNull() == d.version) JSONObject().put("not_modified", true).put("version", d.version)
            else JSONObject().put("version", d.version).put("cards", d.cards)
        }
        m == "POST" && p.size == 5 && p[3] == "config" && p[4] == "ack" -> device(p[2], b.optString("token")).let { d ->
            d.acked = b.getInt("version"); JSONObject().put("ok", true)
        }
        m == "POST" && p.size == 4 && p[3] == "apps" -> device(p[2], b.optString("token")).let { d ->
            d.apps = b.getJSONArray("apps"); JSONObject().put("ok", true).put("count", d.apps!!.length())
        }
        m == "POST" && p == listOf("api", "help", "requests") -> {
            device(b.getString("device_id"), b.optString("token"))
            val id = UUID.randomUUID().toString(); requests[id] = "open"
            JSONObject().put("request_id", id).put("status", "open")
        }
        p.size >= 4 && p[2] == "requests" -> {
            val st = requests[p[3]] ?: throw Fail(404, "no request")
            if (m == "POST" && p.getOrNull(4) == "close") requests[p[3]] = "closed"
            JSONObject().put("request_id", p[3]).put("status", requests[p[3]])
        }
        m == "POST" && p == listOf("api", "help", "sessions") -> {
            device(b.getString("device_id"), b.optString("token"))
            val s = Session(UUID.randomUUID().toString(), b.getString("device_id")); sessions[s.id] = s
            s.frames += Frame(1)
            JSONObject().put("session_id", s.id).put("seq", 1)
        }
        p.size == 5 && p[2] == "sessions" -> session(p[3]).let { s ->
            when (p[4]) {
                "frames" -> { device(b.getString("device_id"), b.optString("token")); if (s.status == "ended") throw Fail(409, "ended")
                    val f = Frame(s.frames.size + 1); s.frames += f; s.advance = false; JSONObject().put("seq", f.seq) }
                "frame" -> {
                    val seq = q["seq"]?.toIntOrNull() ?: 0
                    val f = if (seq == 0) s.frames.last() else s.frames.getOrNull(seq - 1) ?: throw Fail(404, "no frame")
                    JSONObject().put("seq", f.seq).put("status", if (f.annotations != null) "annotated" else "waiting")
                        .put("annotations", f.annotations ?: JSONArray()).put("voice_text", f.voice)
                        .put("advance_requested", s.advance).put("session_status", s.status)
                        .put("fill_text", s.fillText).put("fill_ver", s.fillVer)
                }
                "annotate" -> { val f = s.frames.getOrNull(b.optInt("seq", s.frames.size) - 1) ?: throw Fail(404, "no frame")
                    f.annotations = b.getJSONArray("annotations"); f.voice = b.optString("voice_text"); JSONObject().put("seq", f.seq) }
                "close" -> { s.status = "ended"; s.endedBy = b.optString("ended_by"); JSONObject().put("ok", true) }
                "advance" -> { s.advance = true; JSONObject().put("ok", true) }
                "filltext" -> { s.fillText = b.getString("text"); s.fillVer++; JSONObject().put("fill_ver", s.fillVer) }
                else -> throw Fail(404, "not found")
            }
        }
        else -> throw Fail(404, "not found")
    }
}

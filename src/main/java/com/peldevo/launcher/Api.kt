/*
 * Wraps a JSON-over-HTTP backend as blocking calls. Each endpoint method builds a path, and
 * optionally a JSON body, then passes them to request, which sends them, reads the reply and
 * parses it into a JSONObject. The caller supplies the device id and token on every call, and the
 * object holds no state besides BASE. parseCards and parseConfig turn server JSON into Card lists
 * and a ConfigResult, filling defaults instead of throwing when fields are missing.
 */
package com.peldevo.launcher

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /** The system property peldevo.api.base points the app at another backend, such as the stand-in in stubs/. */
    val BASE: String = System.getProperty("peldevo.api.base") ?: "https://api.peldevo.example"

    /**
     * Blocks the calling thread, with up to 4 s to connect and 8 s to read. A non-2xx status
     * drains the error stream and then throws RuntimeException carrying only the code, for example
     * "HTTP 404". A 2xx reply with an empty body becomes JSONObject(""), which throws a
     * JSONException.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 4000
            readTimeout = 8000
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    fun register(deviceId: String?, model: String, android: String, appVer: String): JSONObject =
        request("POST", "/api/devices/register", JSONObject().apply {
            // A missing id is sent as an explicit JSON null, not left out of the body.
            put("device_id", deviceId ?: JSONObject.NULL)
            put("model", model); put("android", android); put("app_ver", appVer)
        })

    fun binding(deviceId: String, token: String): JSONObject =
        request("GET", "/api/devices/$deviceId/binding?token=$token", null)

    /** A fresh pair code for an unbound device; the reply carries pair_code and qr_content. */
    fun refreshPair(deviceId: String?): JSONObject =
        request("POST", "/api/devices/$deviceId/pair/refresh", JSONObject())

    fun config(deviceId: String, token: String, since: Int): JSONObject =
        request("GET", "/api/devices/$deviceId/config?token=$token&since=$since", null)

    fun ack(deviceId: String, token: String, version: Int): JSONObject =
        request("POST", "/api/devices/$deviceId/config/ack", JSONObject().apply {
            put("version", version); put("token", token)
        })

    /**
     * Entries that are not objects are dropped, and absent string fields become "". For example,
     * [{"id":"a"}, 5] yields one Card with id "a", color "#2F80ED", an empty actionType and empty
     * actionParams.
     */
    fun parseCards(arr: JSONArray): List<Card> = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val act = o.optJSONObject("action") ?: JSONObject()
        Card(
            id = o.optString("id"), title = o.optString("title"),
            icon = o.optString("icon"), color = o.optString("color", "#2F80ED"),
            actionType = act.optString("type"),
            actionParams = act.optJSONObject("params") ?: JSONObject(),
            confirm = o.optBoolean("confirm"), voiceText = o.optString("voice_text"),
        )
    }

    /**
     * Missing fields default to version 0, an empty card list and notModified false.
     */
    fun parseConfig(o: JSONObject): ConfigResult = ConfigResult(
        o.optInt("version"), parseCards(o.optJSONArray("cards") ?: JSONArray()),
        o.optBoolean("not_modified"),
    )

    // —— help requests ——
    fun createHelpRequest(deviceId: String, token: String, imageB64: String): JSONObject =
        request("POST", "/api/help/requests", JSONObject().put("device_id", deviceId).put("token", token).put("image_b64", imageB64))
    fun getHelpRequest(id: String): JSONObject =
        request("GET", "/api/help/requests/$id", null)
    fun closeHelpRequest(id: String): JSONObject =
        request("POST", "/api/help/requests/$id/close", JSONObject())

    // —— help sessions ——
    fun createHelpSession(deviceId: String, token: String, imageB64: String): JSONObject =
        request("POST", "/api/help/sessions", JSONObject().put("device_id", deviceId).put("token", token).put("image_b64", imageB64))
    fun addHelpFrame(sid: String, deviceId: String, token: String, imageB64: String): JSONObject =
        request("POST", "/api/help/sessions/$sid/frames", JSONObject().put("device_id", deviceId).put("token", token).put("image_b64", imageB64))
    fun getHelpFrame(sid: String, seq: Int): JSONObject =
        request("GET", "/api/help/sessions/$sid/frame?seq=$seq", null)
    /**
     * If no value is given, ended_by is sent as "elder".
     */
    fun closeHelpSession(sid: String, endedBy: String = "elder"): JSONObject =
        request("POST", "/api/help/sessions/$sid/close", JSONObject().put("ended_by", endedBy))
    fun advanceHelpSession(sid: String): JSONObject =
        request("POST", "/api/help/sessions/$sid/advance", JSONObject())
    fun fillHelpText(sid: String, text: String): JSONObject =
        request("POST", "/api/help/sessions/$sid/filltext", JSONObject().put("text", text))

    // 上报本机已装应用清单
    fun uploadApps(deviceId: String, token: String, apps: JSONArray): JSONObject =
        request("POST", "/api/devices/$deviceId/apps", JSONObject().put("token", token).put("apps", apps))
}

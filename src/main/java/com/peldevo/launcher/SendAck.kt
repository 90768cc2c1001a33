/*
 * Acknowledges the parsed config version to the server; deviceId and token must both be set first,
 * or !! throws.
 */
package com.peldevo.launcher

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun sendAck(parsed: ConfigResult, deviceId: MutableState<String?>, token: MutableState<String?>): JSONObject { return Api.ack(deviceId.value!!, token.value!!, parsed.version) }

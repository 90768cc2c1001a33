/*
 * Requests config newer than since, using the stored device id and token, which must both be
 * non-null.
 */
package com.peldevo.launcher

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun fetchConfig(since: Int, deviceId: MutableState<String?>, token: MutableState<String?>): JSONObject { return Api.config(deviceId.value!!, token.value!!, since) }

/*
 * Uploads the given app array under the stored device id and token; both must be non-null before
 * calling.
 */
package com.peldevo.launcher

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

suspend fun sendUploadApps(arr: JSONArray, deviceId: MutableState<String?>, token: MutableState<String?>): JSONObject { return Api.uploadApps(deviceId.value!!, token.value!!, arr) }

/*
 * Calls Api.binding with the stored device id and token; a null in either makes !! throw.
 */
package com.peldevo.launcher

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun fetchBinding(deviceId: MutableState<String?>, token: MutableState<String?>): JSONObject { return Api.binding(deviceId.value!!, token.value!!) }

/*
 * Sends the same register request as registerDevice, and a null device id is also passed through
 * here.
 */
package com.peldevo.launcher

import android.os.Build

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun registerDeviceRetry(deviceId: MutableState<String?>): JSONObject { return Api.register(deviceId.value, Build.MODEL, Build.VERSION.RELEASE, "1.0.0") }

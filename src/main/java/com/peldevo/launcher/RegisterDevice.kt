/*
 * Registers the device with its model, OS release and a fixed "1.0.0"; a null device id is sent as
 * is.
 */
package com.peldevo.launcher

import android.os.Build

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun registerDevice(deviceId: MutableState<String?>): JSONObject { return Api.register(deviceId.value, Build.MODEL, Build.VERSION.RELEASE, "1.0.0") }

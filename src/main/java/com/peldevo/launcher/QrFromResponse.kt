/*
 * Renders the response's "qr_content" field as a QR bitmap; a missing key makes getString throw
 * JSONException.
 */
package com.peldevo.launcher

import android.graphics.Bitmap

import org.json.JSONObject

suspend fun qrFromResponse(rr: JSONObject): Bitmap { return QrUtil.make(rr.getString("qr_content"), 640) }

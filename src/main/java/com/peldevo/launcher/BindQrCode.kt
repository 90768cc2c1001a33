/*
 * Builds a QR bitmap that encodes the bind link carrying the given code.
 */
package com.peldevo.launcher

import android.graphics.Bitmap

suspend fun bindQrCode(code: String): Bitmap { return QrUtil.make("peldevo://bind?code=$code", 640) }

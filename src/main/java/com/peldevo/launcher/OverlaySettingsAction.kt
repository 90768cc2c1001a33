/*
 * A no-argument callback that opens the system screen for granting this app permission to draw
 * over other apps.
 */
package com.peldevo.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri

class OverlaySettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // NEW_TASK lets a non-Activity context start the screen; any launch failure is swallowed,
        // so the click then does nothing.
        try { ctx.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }
}

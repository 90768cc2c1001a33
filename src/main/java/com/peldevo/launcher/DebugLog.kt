package com.peldevo.launcher

import android.content.Context
import android.util.Log

/** Diagnostic log lines, tagged with the app's package. */
object DebugLog {
    fun w(ctx: Context, msg: String) { Log.w(ctx.packageName, msg) }
}

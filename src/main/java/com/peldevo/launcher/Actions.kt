/*
 * Maps card actions to activity launches. Each public method first rejects a blank target with its
 * own message, then builds an intent and passes it to start. start adds FLAG_ACTIVITY_NEW_TASK so
 * that a non-activity Context can launch it. It also turns ActivityNotFoundException or
 * SecurityException into the caller's failure text. A null return only means the launch was handed
 * to the system.
 */
package com.peldevo.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Starts the intent behind each card action; each returns null on success or the error text to show and speak. */
object Actions {
    private fun start(ctx: Context, i: Intent, fail: String): String? = try {
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); null
    } catch (e: ActivityNotFoundException) { fail } catch (e: SecurityException) { fail }

    fun dial(ctx: Context, number: String): String? =
        if (number.isBlank()) "没有设置电话号码" else start(ctx, Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")), "无法拨打电话")

    fun openWeb(ctx: Context, url: String): String? =
        if (url.isBlank()) "没有设置网址" else start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)), "没有可以打开网页的应用")

    fun openUri(ctx: Context, uri: String): String? =
        if (uri.isBlank()) "没有设置链接" else start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "没有可以打开这个链接的应用")

    fun openWeChat(ctx: Context): String? = openPackage(ctx, "com.tencent.mm")

    fun sms(ctx: Context, number: String, text: String): String? =
        if (number.isBlank()) "没有设置短信号码"
        else start(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text), "没有可以发短信的应用")

    fun openPackage(ctx: Context, pkg: String): String? {
        // getLaunchIntentForPackage gives null when the package has no launcher activity, so that
        // case shares the not-installed message with a blank package.
        val i = if (pkg.isBlank()) null else ctx.packageManager.getLaunchIntentForPackage(pkg)
        return if (i == null) "没有安装这个应用" else start(ctx, i, "无法打开这个应用")
    }

    /** A pinned shortcut is stored by name as an intent URI. */
    fun openPinnedShortcut(ctx: Context, name: String): String? {
        // parseUri runs before the blank check, and any exception it throws becomes null. A
        // malformed name and a blank name therefore both give the same not-found message.
        val i = try { Intent.parseUri(name, Intent.URI_INTENT_SCHEME) } catch (e: Exception) { null }
        return if (name.isBlank() || i == null) "找不到这个快捷方式" else start(ctx, i, "无法打开这个快捷方式")
    }
}

/*
 * Confirms a pending card by clearing the pending-confirm holder and then running that card
 * through appRunCard, with the stored context, launcher, speech callback and pending-phone holder.
 */
package com.peldevo.launcher

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast

/** 确认按钮：清除待确认卡片后执行该卡片的动作。 */
internal class ConfirmCardAction(
    private val card: Card,
    private val pendingConfirmState: MutableState<Card?>,
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val speak: (String) -> Unit,
    private val pendingPhoneState: MutableState<Card?>
) : () -> Unit {
    override fun invoke() {
        // Clearing comes first, so the pending card is gone even if running it throws.
        pendingConfirmState.value = null  // clear pending

        appRunCard(ctx, permLauncher, speak, pendingPhoneState, card)
    }
}

/** Run the card's action; a returned error is logged, shown and spoken. */
internal fun appRunCard(
    ctx: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    speak: (String) -> Unit,
    pendingPhone: MutableState<Card?>,
    c: Card,
) {
    val p = c.actionParams
    // Special-case phone_call (runtime CALL_PHONE permission flow); everything else runs in Actions.
    if (c.actionType == "phone_call") {
        // Without the permission, the card is parked in pendingPhone and the request is launched.
        // permLauncher's callback then does the dialing, so this path returns without a call.
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingPhone.value = c; permLauncher.launch(Manifest.permission.CALL_PHONE); return
        }
        val err = Actions.dial(ctx, p.optString("number")); if (err != null) { Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); speak(err) }
        return
    }
    // Each Actions call returns null on success or an error message. An unknown action type
    // produces a message that names the type, and it goes through the same toast, speech and log
    // path.
    val err = when (c.actionType) {
        "open_web"        -> Actions.openWeb(ctx, p.optString("url"))
        "url_scheme"      -> Actions.openUri(ctx, p.optString("uri"))
        "wechat_video"    -> Actions.openWeChat(ctx)
        "sms"             -> Actions.sms(ctx, p.optString("number"), p.optString("text"))
        "open_app"        -> Actions.openPackage(ctx, p.optString("package"))
        "pinned_shortcut" -> Actions.openPinnedShortcut(ctx, p.optString("name"))
        else              -> "不支持的动作类型：" + c.actionType
    }
    if (err != null) {
        DebugLog.w(ctx, "runCard ${c.actionType} err=$err")
        Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); speak(err)
    } else DebugLog.w(ctx, "runCard ${c.actionType} ok")
}

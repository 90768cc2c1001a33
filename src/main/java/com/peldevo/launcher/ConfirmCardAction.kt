/*
 * Confirms a pending card by clearing the pending-confirm holder and then running that card
 * through appRunCard, with the stored context, launcher, speech callback and pending-phone holder.
 */
package com.peldevo.launcher

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 确认按钮：清除待确认卡片后执行该卡片的动作。 */
internal class ConfirmCardAction(
    private val card: Card,
    private val pendingConfirmDelegate: MutableState<Card?>,
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val speak: (String) -> Unit,
    private val pendingPhoneDelegate: MutableState<Card?>
) : () -> Unit {
    override fun invoke() {
        // Clearing comes first, so the pending card is gone even if running it throws.
        pendingConfirmDelegate.value = null  // clear pending

        appRunCard(ctx, permLauncher, speak, pendingPhoneDelegate, card)
    }
}

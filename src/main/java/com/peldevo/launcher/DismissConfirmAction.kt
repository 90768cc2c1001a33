/*
 * Cancels a pending card by nulling the pending-confirm holder, without running it.
 */
package com.peldevo.launcher

import androidx.compose.runtime.MutableState

/** 取消按钮：清除待确认卡片。 */
internal class DismissConfirmAction(
    private val pendingConfirmState: MutableState<Card?>
) : () -> Unit {
    override fun invoke() {
        pendingConfirmState.value = null
    }
}

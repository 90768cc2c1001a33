/*
 * Binds one card and its click dependencies into a no-argument callback that forwards everything
 * to onCardClick, with the card moved to the last argument.
 */
package com.peldevo.launcher

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class CardClickAction(private val card: Card, private val ctx: Context, private val speak: (String) -> Unit, private val pendingConfirm: MutableState<Card?>, private val permLauncher: ManagedActivityResultLauncher<String, Boolean>, private val pendingPhone: MutableState<Card?>) : () -> Unit { override fun invoke() { onCardClick(ctx, speak, pendingConfirm, permLauncher, pendingPhone, card) } }

/** A card was tapped: speak its voice phrase, then ask for confirmation or run it. */
fun onCardClick(
    ctx: Context,
    speak: (String) -> Unit,
    pendingConfirm: MutableState<Card?>,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPhone: MutableState<Card?>,
    c: Card,
) {
    // A blank voiceText falls back to the title. The phrase is spoken before the confirm dialog
    // opens or the action runs, so the user hears it either way.
    val phrase = c.voiceText.ifBlank { c.title }
    DebugLog.w(ctx, "onCardClick id=" + c.id + " title=" + c.title + " type=" + c.actionType)
    speak(phrase)
    if (c.confirm) pendingConfirm.value = c else appRunCard(ctx, permLauncher, speak, pendingPhone, c)
}

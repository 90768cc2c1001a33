/*
 * Binds one card and its click dependencies into a no-argument callback that forwards everything
 * to onCardClick, with the card moved to the last argument.
 */
package com.peldevo.launcher

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class CardClickAction(private val card: Card, private val ctx: Context, private val speak: (String) -> Unit, private val pendingConfirm: MutableState<Card?>, private val permLauncher: ManagedActivityResultLauncher<String, Boolean>, private val pendingPhone: MutableState<Card?>) : () -> Unit { override fun invoke() { onCardClick(ctx, speak, pendingConfirm, permLauncher, pendingPhone, card) } }

/*
 * Holds one nullable card id in Compose state, so assigning it recomposes readers.
 */
package com.peldevo.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 待处理的卡片 id,以 Compose 状态保存,可被界面观察。
object WidgetBridge {
    var pendingCardId: String? by mutableStateOf(null)
}

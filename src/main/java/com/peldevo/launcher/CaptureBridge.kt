/*
 * Holds process-wide flags for screenshot help. Changing any of the three Compose state fields
 * triggers recomposition. stopRequested is a plain volatile flag shared across threads.
 */
package com.peldevo.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 截屏求助相关的共享状态。 */
object CaptureBridge {
    var requestCapture by mutableStateOf(false)  // 是否请求截屏
    var activeRequestId by mutableStateOf<String?>(null)
    var sessionActive by mutableStateOf(false)   // 求助会话是否进行中
    @Volatile var stopRequested: Boolean = false // 是否请求结束会话
}

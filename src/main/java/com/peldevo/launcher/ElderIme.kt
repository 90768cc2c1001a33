package com.peldevo.launcher

import android.inputmethodservice.InputMethodService

/** The app's input method: lets a screen-help session commit the child's fill text into the focused field. */
class ElderIme : InputMethodService() {
    companion object {
        @Volatile private var instance: ElderIme? = null

        /** Commits text while this input method is active with a field in focus; false otherwise. */
        fun commit(text: String): Boolean = instance?.currentInputConnection?.commitText(text, 1) ?: false
    }
    override fun onCreate() { super.onCreate(); instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }
}

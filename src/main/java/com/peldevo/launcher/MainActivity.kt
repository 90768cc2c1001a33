/*
 * Hosts the Compose app, passing it private preferences and a callback that speaks text aloud, and
 * forwards any widget card id from the launch intent or later intents to WidgetBridge.
 * Text-to-speech is created in onCreate and released in onDestroy.
 */
package com.peldevo.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale

class MainActivity : ComponentActivity() {
    companion object { const val EXTRA_WIDGET_CARD = "widget_card" }
    private var tts: TextToSpeech? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("elder", Context.MODE_PRIVATE)
        // The Simplified Chinese language is set only after the engine's init callback reports
        // SUCCESS.
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.setLanguage(Locale.SIMPLIFIED_CHINESE) }
        handleWidgetIntent(intent)
        setContent { App(prefs) { text: String -> speakText(text) } }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleWidgetIntent(intent)
    }
    private fun handleWidgetIntent(intent: Intent?) {
        // Returns early when the intent or the extra is absent; removing the extra afterwards
        // means the same intent yields no second pending card.
        val cardId = intent?.getStringExtra(EXTRA_WIDGET_CARD) ?: return
        WidgetBridge.setPendingCardId(cardId)
        intent.removeExtra(EXTRA_WIDGET_CARD)
        DebugLog.w(this, "handleWidgetIntent card=$cardId")
    }
    /**
     * QUEUE_FLUSH drops any utterance still playing, so each new text interrupts the previous one;
     * exceptions are swallowed.
     */
    fun speakText(text: String) { try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "elder") } catch (_: Exception) {} }
    override fun onDestroy() { try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {} ; super.onDestroy() }
}

/*
 * Hosts the Compose app, passing it private preferences and a callback that speaks text aloud, and
 * forwards any widget card id from the launch intent or later intents to WidgetBridge.
 * Text-to-speech is created in onCreate and released in onDestroy.
 */
package com.peldevo.launcher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale
import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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
        WidgetBridge.pendingCardId = cardId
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

/**
 * Rebuilds cards from the raw JSON array that the polling loop stores under "cards_json". A
 * missing key yields "[]" and so an empty list, and any parse failure also gives an empty list, so
 * a corrupt cache leaves the launcher with no cards instead of failing the first composition.
 */
private fun loadCardsFromPrefs(prefs: SharedPreferences): List<Card> = try {
    Api.parseCards(JSONArray(prefs.getString("cards_json", "[]") ?: "[]"))
} catch (e: Exception) { emptyList() }

@Composable
fun App(prefs: SharedPreferences, speak: (String) -> Unit) {
    val ctx = LocalContext.current
    // deviceId and token stay null until the first registration. Once token is non-null the loop
    // skips Api.register, and both values are persisted so a restart reuses the same identity.
    val deviceIdState = remember { mutableStateOf(prefs.getString("device_id", null)) }; var deviceId by deviceIdState
    val tokenState = remember { mutableStateOf(prefs.getString("token", null)) }; var token by tokenState
    val pairCodeState = remember { mutableStateOf("") }; var pairCode by pairCodeState
    val qrBitmapState = remember { mutableStateOf<Bitmap?>(null) }; var qrBitmap by qrBitmapState
    // Cards load synchronously from prefs on first composition.
    val cardsState = remember { mutableStateOf(loadCardsFromPrefs(prefs)) }; var cards by cardsState
    // This is the last config version saved to prefs and acknowledged to the server. The loop
    // sends it as the known version so the server can answer not_modified.
    val ackedVersionState = remember { mutableStateOf(prefs.getInt("acked_version", 0)) }; var ackedVersion by ackedVersionState
    val statusState = remember { mutableStateOf("正在连接服务器…") }; var status by statusState
    // pendingConfirm drives the confirm dialog. pendingPhone holds a phone_call card while the
    // CALL_PHONE permission request is in flight.
    val pendingConfirmState = remember { mutableStateOf<Card?>(null) }; var pendingConfirm by pendingConfirmState
    val pendingPhoneState = remember { mutableStateOf<Card?>(null) }; var pendingPhone by pendingPhoneState
    val overlayOkState = remember { mutableStateOf(Settings.canDrawOverlays(ctx)) }; var overlayOk by overlayOkState
    val boundState = remember { mutableStateOf(false) }; var bound by boundState
    var captureBusy by remember { mutableStateOf(false) }
    val childNameState = remember { mutableStateOf("") }; var childName by childNameState
    // This is reset to false whenever a new binding id appears, so each binding receives the app
    // list once.
    var appsUploaded by remember { mutableStateOf(false) }

    // Screen-capture permission result: hand the projection to ScreenCapService.
    val mpLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            // Only a RESULT_OK with a data intent reaches this branch. The result code and data
            // are forwarded as extras so ScreenCapService can build the projection itself.
            DebugLog.w(ctx, "MediaProjection granted")
            val svc = Intent(ctx, ScreenCapService::class.java)
                .putExtra("code", res.resultCode).putExtra("data", res.data)
            // The launcher task is sent to the back first, and the service start is posted 800 ms
            // later, so the service starts only after the task switch has had time to happen. A
            // failed start is only logged.
            try { (ctx as? Activity)?.moveTaskToBack(true) } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).postDelayed({ try { ctx.startForegroundService(svc) } catch (e: Exception) { DebugLog.w(ctx, "start svc err ${e.message}") } }, 800)
            captureBusy = true
        } else DebugLog.w(ctx, "MediaProjection denied")
    }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // pendingPhone is cleared before dialing, so a later permission result does nothing unless
        // a new call was parked. Any error text from Actions.dial is shown as a toast and also
        // spoken.
        pendingPhone?.let { c -> pendingPhone = null; val err = Actions.dial(ctx, c.actionParams.optString("number")); if (err != null) { Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); speak(err) } }
    }

    // Widget tap: run the pending card once both its id and the cards are available.
    LaunchedEffect(WidgetBridge.pendingCardId, cards) {
        // The effect is keyed on both the pending id and cards, so it runs again when the cards
        // change. For example, if cards start empty and the pending id is set, nothing happens; a
        // later poll that brings a matching card re-runs the effect and launches it. The id is
        // cleared only when a match is found, so an id with no matching card stays pending.
        val pending = WidgetBridge.pendingCardId
        DebugLog.w(ctx, "widgetEffect pending=$pending cards=" + cards.size)
        if (pending != null && cards.isNotEmpty()) {
            val card = cards.firstOrNull { it.id == pending }
            if (card != null) { WidgetBridge.pendingCardId = null; onCardClick(ctx, speak, pendingConfirmState, permLauncher, pendingPhoneState, card) }
        }
    }

    // Float ball tap: start a screen-capture session.
    LaunchedEffect(CaptureBridge.requestCapture) {
        // The flag is reset at once so one request is handled a single time. A request that
        // arrives while a session is active is dropped, not queued.
        if (CaptureBridge.requestCapture) {
            CaptureBridge.requestCapture = false
            if (CaptureBridge.sessionActive) { DebugLog.w(ctx, "floatBall click ignored: session active"); return@LaunchedEffect }
            // Android 11+: use the accessibility service when it is connected.
            if (Build.VERSION.SDK_INT >= 30 && A11yShot.isConnected()) {
                DebugLog.w(ctx, "floatBall click -> a11y session")
                val svc = Intent(ctx, ScreenCapService::class.java).putExtra("a11y", true)
                try { (ctx as? Activity)?.moveTaskToBack(true) } catch (_: Exception) {}
                Handler(Looper.getMainLooper()).postDelayed({ try { ctx.startForegroundService(svc) } catch (e: Exception) { DebugLog.w(ctx, "start svc err ${e.message}") } }, 250)
                captureBusy = true
            } else if (Build.VERSION.SDK_INT >= 30) {
                // Accessibility service not enabled: ask the user to turn it on.
                DebugLog.w(ctx, "floatBall click -> a11y not enabled, open settings")
                Toast.makeText(ctx, "请在无障碍里打开「长辈桌面 · 截图协助」", Toast.LENGTH_LONG).show()
                speak("还差一步：在无障碍设置里找到长辈桌面，把截图协助开关打开就好")
                try { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
            } else {
                DebugLog.w(ctx, "floatBall click -> request MediaProjection")
                // This path is used below API 30. The system consent screen opens, and its result
                // goes to mpLauncher above.
                val mgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                mpLauncher.launch(mgr.createScreenCaptureIntent())
            }
        }
    }

    // Poll the server every 3 s: register once, then follow pairing or binding and sync the config.
    LaunchedEffect(Unit) {
        // The loop runs for the composition's lifetime. An exception in any pass, such as a
        // network error or a missing JSON key read by getString, is caught at the bottom and shown
        // in status, cut to 40 characters. The next pass retries after the 3 s delay.
        while (true) {
            try {
                overlayOk = Settings.canDrawOverlays(ctx)
                // Overlay permission is checked again on every pass, so the float ball appears
                // within one cycle after the user grants it in settings.
                if (overlayOk) OverlayViews.ensureFloatBall(ctx)
                if (token == null) {
                    val d = withContext(Dispatchers.IO) { registerDevice(deviceIdState) }
                    // getString throws when a key is absent, so prefs are written only after both
                    // id and token arrive. On a first run the deviceId passed to register may
                    // still be null.
                    deviceId = d.getString("device_id"); token = d.getString("token")
                    prefs.edit().putString("device_id", deviceId).putString("token", token).apply()
                }
                val st = withContext(Dispatchers.IO) { fetchBinding(deviceIdState, tokenState) }
                if (st.optBoolean("bound")) {
                    bound = true
                    childName = st.optString("child_name")
                    val bindingId = st.optString("binding_id")
                    // A new binding starts from an empty config.
                    if (prefs.getString("binding_id", "") != bindingId) {
                        prefs.edit().putString("binding_id", bindingId).putInt("acked_version", 0).apply()
                        ackedVersion = 0
                        cards = emptyList()
                        appsUploaded = false
                    }
                    // With no cards in memory, version 0 is requested so a full config comes back
                    // even if ackedVersion is non-zero. For example, if ackedVersion is 5 but the
                    // cache failed to parse, known becomes 0 and the full config is fetched.
                    val known = if (cards.isEmpty()) 0 else ackedVersion
                    val cfg = withContext(Dispatchers.IO) { fetchConfig(known, deviceIdState, tokenState) }
                    if (!cfg.optBoolean("not_modified")) {
                        val result = Api.parseConfig(cfg)
                        // A version of 0 or less leaves the current cards untouched. Cards are
                        // cached as the raw JSON array so loadCardsFromPrefs can parse them again
                        // on the next start. The ack is sent last, after the prefs write and the
                        // widget refresh.
                        if (result.version > 0) {
                            cards = result.cards
                            ackedVersion = result.version
                            prefs.edit().putInt("acked_version", result.version)
                                .putString("cards_json", (cfg.optJSONArray("cards") ?: JSONArray()).toString()).apply()
                            CardsWidget.updateAll(ctx)
                            withContext(Dispatchers.IO) { sendAck(result, deviceIdState, tokenState) }
                        }
                    }
                    // This runs on every bound pass, whether or not the config changed, and shows
                    // the version now held.
                    status = "已绑定 · 配置 v$ackedVersion"
                    if (!appsUploaded) {
                        // Send the list of launchable apps once per binding.
                        try {
                            val pm = ctx.packageManager
                            val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            // A package can expose several launcher activities. The seen set keeps
                            // only the first one per package, and a label that fails to load falls
                            // back to the package name.
                            val infos = pm.queryIntentActivities(launchIntent, 0)
                            val apps = JSONArray()
                            val seen = HashSet<String>()
                            for (info in infos) {
                                val pkg = info.activityInfo.packageName
                                if (seen.add(pkg)) {
                                    val label = try { info.loadLabel(pm).toString() } catch (e: Exception) { pkg }
                                    apps.put(JSONObject().put("package", pkg).put("label", label))
                                }
                            }
                            withContext(Dispatchers.IO) { sendUploadApps(apps, deviceIdState, tokenState) }
                            // The flag is set only after a successful upload. A failure is logged,
                            // and the next pass tries again.
                            appsUploaded = true
                            DebugLog.w(ctx, "apps uploaded count=" + apps.length())
                        } catch (e: Exception) { DebugLog.w(ctx, "apps upload err ${e.message}") }
                    }
                } else {
                    bound = false
                    val pc = st.optString("pair_code", "")
                    // The QR bitmap is rebuilt only when the pair code changes, not on every 3 s
                    // pass.
                    if (pc.isNotEmpty() && pc != pairCode) {
                        pairCode = pc
                        qrBitmap = withContext(Dispatchers.IO) { bindQrCode(pc) }
                    }
                    // Fetch a fresh pair code when the current one is about to expire.
                    if (st.optLong("pair_expires") - System.currentTimeMillis() / 1000 < 30L) {
                        val rr = withContext(Dispatchers.IO) { Api.refreshPair(deviceId) }
                        pairCode = rr.getString("pair_code")
                        qrBitmap = withContext(Dispatchers.IO) { qrFromResponse(rr) }
                    }
                    status = "等待子女扫码绑定"
                }
            } catch (e: Exception) { status = "连接服务器失败：" + (e.message?.take(40) ?: "未知错误") }
            delay(3000)
        }
    }

    val bg = Color(0xFF0E1B2C)
    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = bg) {
            AppBodyContent(statusState, boundState, qrBitmapState, pairCodeState, childNameState, ackedVersionState, cardsState, overlayOkState, ctx, speak, pendingConfirmState, permLauncher, pendingPhoneState)()
        }
    }

    // The dialog shows while pendingConfirm is set. ConfirmCardAction clears it before running the card.
    // Dismiss and outside taps only clear it, so the card does not run.
    pendingConfirm?.let { c ->
        AlertDialog(
            onDismissRequest = DismissConfirmAction(pendingConfirmState),
            confirmButton = { Button(onClick = ConfirmCardAction(c, pendingConfirmState, ctx, permLauncher, speak, pendingPhoneState), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27AE60))) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissConfirmAction(pendingConfirmState)) { Text("取消") } },
            title = { Text("请确认") },
            text = { Text(c.title, fontSize = 24.sp) },
        )
    }
}

/*
 * Runs the launcher's one screen: a loop that polls the server every 3 s registers the device,
 * shows a pairing QR code until a binding exists, then downloads, caches and acknowledges the card
 * config and uploads the launchable-app list once per binding. Cards appear as tappable tiles. A
 * tap, or a widget tap passed through WidgetBridge, goes to onCardClick, which speaks the card and
 * then either shows the confirm dialog or calls runCard to dispatch the action. The polling
 * effect, the UI and the dialogs all share the Compose state held in App. WidgetBridge and
 * CaptureBridge fields are read as LaunchedEffect keys, and float-ball capture requests end in a
 * ScreenCapService start.
 */
package com.peldevo.launcher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rebuilds cards from the raw JSON array that the polling loop stores under "cards_json". A
 * missing key yields "[]" and so an empty list, and any parse failure also gives an empty list, so
 * a corrupt cache leaves the launcher with no cards instead of failing the first composition.
 */
private fun loadCardsFromPrefs(prefs: android.content.SharedPreferences): List<Card> = try {
    Api.parseCards(JSONArray(prefs.getString("cards_json", "[]") ?: "[]"))
} catch (e: Exception) { emptyList() }

@Composable
fun App(prefs: android.content.SharedPreferences, speak: (String) -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // deviceId and token stay null until the first registration. Once token is non-null the loop
    // skips Api.register, and both values are persisted so a restart reuses the same identity.
    var deviceId by remember { mutableStateOf(prefs.getString("device_id", null)) }
    var token by remember { mutableStateOf(prefs.getString("token", null)) }
    var pairCode by remember { mutableStateOf("") }
    var qrBitmap by remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    // Cards load synchronously from prefs on first composition.
    var cards by remember { mutableStateOf(loadCardsFromPrefs(prefs)) }
    // This is the last config version saved to prefs and acknowledged to the server. The loop
    // sends it as the known version so the server can answer not_modified.
    var ackedVersion by remember { mutableStateOf(prefs.getInt("acked_version", 0)) }
    var status by remember { mutableStateOf("正在连接服务器…") }
    // pendingConfirm drives the confirm dialog. pendingPhone holds a phone_call card while the
    // CALL_PHONE permission request is in flight.
    var pendingConfirm by remember { mutableStateOf<Card?>(null) }
    var pendingPhone by remember { mutableStateOf<Card?>(null) }
    var overlayOk by remember { mutableStateOf(Settings.canDrawOverlays(ctx)) }
    var bound by remember { mutableStateOf(false) }
    var captureBusy by remember { mutableStateOf(false) }
    var childName by remember { mutableStateOf("") }
    // This is reset to false whenever a new binding id appears, so each binding receives the app
    // list once.
    var appsUploaded by remember { mutableStateOf(false) }

    // Screen-capture permission result: hand the projection to ScreenCapService.
    val mpLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            // Only a RESULT_OK with a data intent reaches this branch. The result code and data
            // are forwarded as extras so ScreenCapService can build the projection itself.
            com.peldevo.launcher.DebugLog.w(ctx, "MediaProjection granted")
            val svc = Intent(ctx, com.peldevo.launcher.ScreenCapService::class.java)
                .putExtra("code", res.resultCode).putExtra("data", res.data)
            // The launcher task is sent to the back first, and the service start is posted 800 ms
            // later, so the service starts only after the task switch has had time to happen. A
            // failed start is only logged.
            try { (ctx as? Activity)?.moveTaskToBack(true) } catch (_: Exception) {}
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ try { ctx.startForegroundService(svc) } catch (e: Exception) { com.peldevo.launcher.DebugLog.w(ctx, "start svc err ${e.message}") } }, 800)
            captureBusy = true
        } else com.peldevo.launcher.DebugLog.w(ctx, "MediaProjection denied")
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
        com.peldevo.launcher.DebugLog.w(ctx, "widgetEffect pending=$pending cards=" + cards.size)
        if (pending != null && cards.isNotEmpty()) {
            val card = cards.firstOrNull { it.id == pending }
            if (card != null) { WidgetBridge.pendingCardId = null; onCardClick(ctx, speak, { pendingConfirm = it }, permLauncher, { pendingPhone = it }, card) }
        }
    }

    // Float ball tap: start a screen-capture session.
    LaunchedEffect(CaptureBridge.requestCapture) {
        // The flag is reset at once so one request is handled a single time. A request that
        // arrives while a session is active is dropped, not queued.
        if (CaptureBridge.requestCapture) {
            CaptureBridge.requestCapture = false
            if (CaptureBridge.sessionActive) { com.peldevo.launcher.DebugLog.w(ctx, "floatBall click ignored: session active"); return@LaunchedEffect }
            // Android 11+: use the accessibility service when it is connected.
            if (android.os.Build.VERSION.SDK_INT >= 30 && com.peldevo.launcher.A11yShot.isConnected()) {
                com.peldevo.launcher.DebugLog.w(ctx, "floatBall click -> a11y session")
                val svc = Intent(ctx, com.peldevo.launcher.ScreenCapService::class.java).putExtra("a11y", true)
                try { (ctx as? Activity)?.moveTaskToBack(true) } catch (_: Exception) {}
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ try { ctx.startForegroundService(svc) } catch (e: Exception) { com.peldevo.launcher.DebugLog.w(ctx, "start svc err ${e.message}") } }, 250)
                captureBusy = true
            } else if (android.os.Build.VERSION.SDK_INT >= 30) {
                // Accessibility service not enabled: ask the user to turn it on.
                com.peldevo.launcher.DebugLog.w(ctx, "floatBall click -> a11y not enabled, open settings")
                android.widget.Toast.makeText(ctx, "请在无障碍里打开「长辈桌面 · 截图协助」", android.widget.Toast.LENGTH_LONG).show()
                speak("还差一步：在无障碍设置里找到长辈桌面，把截图协助开关打开就好")
                try { ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
            } else {
                com.peldevo.launcher.DebugLog.w(ctx, "floatBall click -> request MediaProjection")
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
                    val d = withContext(Dispatchers.IO) { Api.register(deviceId) }
                    // getString throws when a key is absent, so prefs are written only after both
                    // id and token arrive. On a first run the deviceId passed to register may
                    // still be null.
                    deviceId = d.getString("device_id"); token = d.getString("token")
                    prefs.edit().putString("device_id", deviceId).putString("token", token).apply()
                }
                val st = withContext(Dispatchers.IO) { Api.status(deviceId, token) }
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
                    val cfg = withContext(Dispatchers.IO) { Api.config(deviceId, token, known) }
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
                            withContext(Dispatchers.IO) { Api.ack(deviceId, token, result.version) }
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
                            withContext(Dispatchers.IO) { Api.uploadApps(deviceId, token, apps) }
                            // The flag is set only after a successful upload. A failure is logged,
                            // and the next pass tries again.
                            appsUploaded = true
                            com.peldevo.launcher.DebugLog.w(ctx, "apps uploaded count=" + apps.length())
                        } catch (e: Exception) { com.peldevo.launcher.DebugLog.w(ctx, "apps upload err ${e.message}") }
                    }
                } else {
                    bound = false
                    val pc = st.optString("pair_code", "")
                    // The QR bitmap is rebuilt only when the pair code changes, not on every 3 s
                    // pass.
                    if (pc.isNotEmpty() && pc != pairCode) {
                        pairCode = pc
                        qrBitmap = withContext(Dispatchers.IO) { Qr.encode(pc) }
                    }
                    // Fetch a fresh pair code when the current one is about to expire.
                    if (st.optLong("pair_expires") - System.currentTimeMillis() / 1000 < 30L) {
                        val rr = withContext(Dispatchers.IO) { Api.refreshPair(deviceId) }
                        pairCode = rr.getString("pair_code")
                        qrBitmap = withContext(Dispatchers.IO) { Qr.encode(rr.getString("pair_code")) }
                    }
                    status = "等待子女扫码绑定"
                }
            } catch (e: Exception) { status = "连接服务器失败：" + (e.message?.take(40) ?: "未知错误") }
            delay(3000)
        }
    }

    val Bg = Color(0xFF0E1B2C)
    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = Bg) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(status, color = Color.White)
                if (!bound) {
                    // The QR image uses the pair code as its content description, and the same
                    // code is also printed below it as text.
                    qrBitmap?.let { Image(it.asImageBitmap(), contentDescription = pairCode) }
                    Text(pairCode, color = Color.White)
                } else {
                    if (childName.isNotEmpty()) Text(childName, color = Color.White)
                    cards.forEach { c ->
                        CardPreview(c) { onCardClick(ctx, speak, { pendingConfirm = it }, permLauncher, { pendingPhone = it }, c) }
                    }
                }
            }
        }
    }

    // The dialog shows while pendingConfirm is set. Confirm clears it before calling runCard.
    // Dismiss and outside taps only clear it, so the card does not run.
    pendingConfirm?.let { c ->
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = { Button(onClick = { pendingConfirm = null; runCard(ctx, permLauncher, speak, { pendingPhone = it }, c) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27AE60))) { Text("确定") } },
            dismissButton = { TextButton(onClick = { pendingConfirm = null }) { Text("取消") } },
            title = { Text("请确认") },
            text = { Text(c.title, fontSize = 24.sp) },
        )
    }
}

/** Run the card's action; a returned error is logged, shown and spoken. */
private fun runCard(
    ctx: Context,
    permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    speak: (String) -> Unit,
    setPendingPhone: (Card?) -> Unit,
    c: Card,
) {
    val p = c.actionParams
    // Special-case phone_call (runtime CALL_PHONE permission flow); everything else runs in Actions.
    if (c.actionType == "phone_call") {
        // Without the permission, the card is parked in pendingPhone and the request is launched.
        // permLauncher's callback then does the dialing, so this path returns without a call.
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            setPendingPhone(c); permLauncher.launch(Manifest.permission.CALL_PHONE); return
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
        com.peldevo.launcher.DebugLog.w(ctx, "runCard ${c.actionType} err=$err")
        Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); speak(err)
    } else com.peldevo.launcher.DebugLog.w(ctx, "runCard ${c.actionType} ok")
}

/** A card was tapped: speak its voice phrase, then ask for confirmation or run it. */
private fun onCardClick(
    ctx: Context,
    speak: (String) -> Unit,
    setPendingConfirm: (Card?) -> Unit,
    permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    setPendingPhone: (Card?) -> Unit,
    c: Card,
) {
    // A blank voiceText falls back to the title. The phrase is spoken before the confirm dialog
    // opens or the action runs, so the user hears it either way.
    val phrase = c.voiceText.ifBlank { c.title }
    com.peldevo.launcher.DebugLog.w(ctx, "onCardClick id=" + c.id + " title=" + c.title + " type=" + c.actionType)
    speak(phrase)
    if (c.confirm) setPendingConfirm(c) else runCard(ctx, permLauncher, speak, setPendingPhone, c)
}

@Composable
fun CardPreview(c: Card, onClick: () -> Unit) {
    // c.color is parsed with parseColor. An invalid or unparseable value falls back to the fixed
    // default color, so a bad config color never breaks rendering.
    val bg = try { Color(android.graphics.Color.parseColor(c.color)) } catch (e: Exception) { Color(0xFF2F80ED) }
    Box(Modifier.fillMaxWidth().height(150.dp)
        .background(bg, RoundedCornerShape(24.dp))
        .clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The icon string is drawn as text at 44 sp above the title, not loaded as an image.
            Text(c.icon, fontSize = 44.sp)
            Text(c.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
    }
}

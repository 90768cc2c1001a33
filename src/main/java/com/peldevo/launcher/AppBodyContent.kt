/*
 * Renders the main launcher screen as a composable function object. Every piece of screen data
 * comes from the MutableState holders passed in, so writing any of them elsewhere triggers
 * recomposition here. A status line always comes first. The bound flag then picks the pairing view
 * (QR image when a bitmap exists, plus the pair code) or the bound view (summary, an
 * overlay-permission button while overlay is off, and a two-column card grid). Each grid card gets
 * a CardClickAction built from the same context, speak callback, permission launcher and
 * pending-card holders, which are handed on unchanged.
 */
package com.peldevo.launcher

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape

/** App 主体：状态行、未绑定时的二维码与配对码、已绑定时的信息与卡片网格。 */
internal class AppBodyContent(
    private val statusState: MutableState<String>,
    private val boundState: MutableState<Boolean>,
    private val qrBitmapState: MutableState<Bitmap?>,
    private val pairCodeState: MutableState<String>,
    private val childNameState: MutableState<String>,
    private val ackedVersionState: MutableState<Int>,
    private val cardsState: MutableState<List<Card>>,
    private val overlayOkState: MutableState<Boolean>,
    private val ctx: Context,
    private val speak: (String) -> Unit,
    private val pendingConfirmState: MutableState<Card?>,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPhoneState: MutableState<Card?>
) : @Composable () -> Unit {
    /**
     * Reading each holder's value during composition is what subscribes this content to changes,
     * so updates must go through these same holder instances.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = statusState.value, color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))

            // When the bound flag flips, the whole branch is swapped, so pairing widgets and card
            // widgets never appear together.
            if (!boundState.value) {
                // 未绑定：展示二维码 + 配对码
                qrBitmapState.value?.let { b ->
                    Image(
                        bitmap = b.asImageBitmap(),
                        contentDescription = "绑定二维码",
                        modifier = Modifier.size(300.dp)
                    )
                }
                // The spacer and pair code render even while the QR bitmap is still null, so the
                // code can be used before the image is ready.
                Spacer(Modifier.height(8.dp))
                Text("配对码：${pairCodeState.value}",
                    color = Color(0xFFFFD166),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("请子女用微信扫码绑定（M1 阶段：用开发服务器 /api/bindings/confirm 模拟）",
                    color = Color(0xFFB0BEC5),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center)
            } else {
                // 已绑定：绑定信息、小组件提示与卡片网格
                Text("已绑定：${childNameState.value} · 配置 v${ackedVersionState.value} · ${cardsState.value.size} 张卡片 · App v1.0.0",
                    color = Color(0xFF90CAF9),
                    fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Text("提示：在桌面空白处长按 → 添加“长辈桌面·大卡片”小组件，长辈在系统桌面就能直接点",
                    color = Color(0xFFB0BEC5),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center)
                // The button shows only while the overlay flag is false, and it vanishes on the
                // next recomposition after some other code sets the flag to true.
                if (!overlayOkState.value) {
                    Spacer(Modifier.height(8.dp))
                    // 悬浮窗权限未开启：授权按钮
                    Button(
                        onClick = OverlaySettingsAction(ctx),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF2994A)),
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) {
                        Text("📱 开启 PeldeVo 顶部悬浮菜单（应用内首页）", fontSize = 16.sp)
                    }
                }

                // 卡片网格（Fixed 2 列）；点击卡片执行对应动作
                Spacer(Modifier.height(12.dp))
                // The grid has a fixed 2 columns, so for example 5 cards lay out as rows of 2, 2
                // and 1.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The list is read once into a local, so the item count and the indexed
                    // lookups below use the same list even if the holder is replaced meanwhile.
                    val cardsSnap = cardsState.value
                    // No keys are given, so items are identified by position, and reordering cards
                    // reuses slots by index.
                    items(count = cardsSnap.size) { idx ->
                        val card = cardsSnap[idx]
                        // A fresh tap action is built for each card on every recomposition,
                        // capturing that card.
                        CardPreview(card, CardClickAction(card, ctx, speak, pendingConfirmState, permLauncher, pendingPhoneState))
                    }
                }
            }
        }
    }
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

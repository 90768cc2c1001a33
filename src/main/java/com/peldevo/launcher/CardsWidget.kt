/*
 * Renders a home-screen widget from cards cached under cards_json in the "elder" preferences.
 * build parses those cards with Api.parseCards and fills four fixed buttons. The system's onUpdate
 * and the app-callable updateAll push the same RemoteViews to every widget instance. Tapping a
 * button opens MainActivity and passes the card id as the widget_card extra.
 */
package com.peldevo.launcher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray

/**
 * 桌面小部件——显示缓存的 cards_json 中的前四张卡片。
 */
class CardsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = build(context)
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, views)
    }

    companion object {
        fun updateAll(ctx: Context) {
            // Any exception is swallowed, so a failed refresh never reaches the caller.
            try {
                val mgr = AppWidgetManager.getInstance(ctx) ?: return
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, CardsWidget::class.java))
                if (ids != null && ids.isNotEmpty()) {
                    val views = build(ctx)
                    for (id in ids) mgr.updateAppWidget(id, views)
                }
            } catch (_: Exception) { }
        }

        private fun build(ctx: Context): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_cards)
            // Absent or malformed cached JSON yields an empty list, which hides all four buttons.
            val cards = try {
                Api.parseCards(JSONArray(ctx.getSharedPreferences("elder", Context.MODE_PRIVATE).getString("cards_json", "[]") ?: "[]"))
            } catch (_: Exception) { emptyList() }

            val btns = intArrayOf(R.id.w_btn0, R.id.w_btn1, R.id.w_btn2, R.id.w_btn3)
            for (i in btns.indices) {
                val btn = btns[i]
                val c = cards.getOrNull(i)
                // Buttons beyond the card count become INVISIBLE, so they keep their layout space.
                // With two cards, w_btn2 and w_btn3 are hidden.
                if (c == null) {
                    views.setViewVisibility(btn, View.INVISIBLE)
                } else {
                    views.setViewVisibility(btn, View.VISIBLE)
                    views.setTextViewText(btn, "${c.icon}  ${c.title}")
                    // An unparseable color falls back to the same blue that parseCards uses as its
                    // default.
                    val col = try { Color.parseColor(c.color) } catch (_: Exception) { 0xFF2F80ED.toInt() }
                    views.setInt(btn, "setBackgroundColor", col)
                    val intent = Intent(ctx, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(MainActivity.EXTRA_WIDGET_CARD, c.id)
                    }
                    // Intents that differ only in extras compare as equal. The distinct request
                    // code (100 to 103) keeps each button's PendingIntent separate, so
                    // FLAG_UPDATE_CURRENT does not overwrite one button's card id with another's.
                    val pending = PendingIntent.getActivity(ctx, 100 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    views.setOnClickPendingIntent(btn, pending)
                }
            }
            return views
        }
    }
}

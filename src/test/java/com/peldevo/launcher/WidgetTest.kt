/*
 * Checks under Robolectric that the widget's four button slots start hidden, fill from the first
 * two bound cards with icon, title and colour while the rest stay hidden, and that a tap carries
 * the card id to a new MainActivity, which then starts the card's web action. A StubBackend
 * started before each test serves the binding.
 */
package com.peldevo.launcher

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import com.peldevo.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: the home-screen widget shows the cached cards, and its tap runs the card in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var stub: StubBackend
    @Before fun start() { stub = StubBackend() }
    @After fun stop() { Screen.closeAll(); stub.stop() }

    @Test fun widgetShowsCachedCardsAndItsTapRunsTheCard() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CardsWidget::class.java, R.layout.widget_cards)
        // Looks the widget view up again on each call, so each check reads the widget's latest
        // update; n picks one of the four slot ids.
        fun button(n: Int) = widgets.getViewFor(id).findViewById<Button>(intArrayOf(R.id.w_btn0, R.id.w_btn1, R.id.w_btn2, R.id.w_btn3)[n])!!
        // With nothing bound yet, the first slot is expected to be hidden.
        assertEquals(View.INVISIBLE, button(0).visibility)

        // Binding caches the cards, and the polling loop refreshes the widget.
        val act = Screen.launch()
        Screen.bind(stub, act, """[{"id":"a","title":"天气","icon":"☀","color":"#27AE60","action":{"type":"open_web","params":{"url":"https://example.com/a"}}},
            {"id":"b","title":"新闻","icon":"📰","color":"bad","action":{"type":"open_web","params":{"url":"https://example.com/b"}}}]""")
        // Polls until the refresh has reached the widget, since binding does not update it
        // synchronously.
        Screen.waitFor { button(0).visibility == View.VISIBLE }
        assertEquals("☀  天气", button(0).text.toString())
        assertEquals(0xFF27AE60.toInt(), (button(0).background as ColorDrawable).color)
        assertEquals("📰  新闻", button(1).text.toString())
        // The second card's colour "bad" cannot be parsed, and the test expects this fallback
        // colour instead.
        assertEquals(0xFF2F80ED.toInt(), (button(1).background as ColorDrawable).color)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(button(2).visibility, button(3).visibility))

        // Drops activities started so far, so the next one read is the intent from the widget tap.
        shadowOf(app).clearNextStartedActivities()
        button(1).performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals("b", tap.getStringExtra(MainActivity.EXTRA_WIDGET_CARD))
        val opened = Screen.launch(tap)
        // Waits until the opened activity has run card "b" and started its open_web action.
        Screen.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(opened).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Uri.parse("https://example.com/b"), it.data) }
    }
}

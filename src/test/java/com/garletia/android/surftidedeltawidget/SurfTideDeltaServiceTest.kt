/*
 * Robolectric tests for the background service that keeps widgets current. The service keeps its
 * state in static members (started, isScreenOn, appWidgetInfoMap), which carry over between tests,
 * so each test resets them first. system sends a system broadcast, idles the main looper so
 * receivers run, and returns only the UPDATE_WIDGETS broadcasts that resulted. The tests check the
 * foreground notification and that screen and clock events update registered widgets only while
 * the screen is on and the service is alive.
 */
package com.garletia.android.surftidedeltawidget

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SurfTideDeltaServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    @Before
    fun freshService() {
        SurfTideDeltaService.started = false
        SurfTideDeltaService.isScreenOn = true
        SurfTideDeltaService.appWidgetInfoMap.clear()
    }

    private fun system(action: String): List<Intent> {
        shadowOf(context).clearBroadcastIntents()
        context.sendBroadcast(Intent(action))
        ShadowLooper.idleMainLooper()
        // Earlier broadcasts are cleared first, so only those caused by this action are counted.
        return shadowOf(context).broadcastIntents.filter { it.action == SurfTideDeltaWidget.UPDATE_WIDGETS }
    }

    @Test
    fun startedItRunsInTheForegroundWithItsNotification() {
        // startCommand is what puts the service in the foreground, so create alone would leave no
        // notification to check.
        val service = Robolectric.buildService(SurfTideDeltaService::class.java).create().startCommand(0, 1).get()
        assertTrue(SurfTideDeltaService.started)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("service", notification.channelId)
        assertEquals(R.mipmap.ic_launcher_alpha, notification.smallIcon.resId)
        assertEquals(context.getString(R.string.service_info), shadowOf(notification).contentText)
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist on the notification manager, not just be named on the
        // notification.
        assertNotNull(notifications.getNotificationChannel("service"))
    }

    @Test
    fun screenAndTicksUpdateTheRegisteredWidgets() {
        val ids = intArrayOf(21, 22)
        for (id in ids) {
            shadowOf(manager).bindAppWidgetId(id, ComponentName(context, SurfTideDeltaWidget::class.java))
            SurfTideDeltaWidgetConfigureActivity.saveNP(context, id, "Tokyo")
        }
        // Registering the ids is what makes the service send them in its update broadcast.
        SurfTideDeltaService.setWidgetIds(ids)
        val controller = Robolectric.buildService(SurfTideDeltaService::class.java).create().startCommand(0, 1)

        val sent = system(Intent.ACTION_SCREEN_ON)
        assertEquals(1, sent.size)
        // Sorted before comparing, because the order of ids in the broadcast is not fixed.
        assertArrayEquals(ids, sent[0].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.sortedArray())
        for (id in ids) {
            // The update reaches the provider, which draws a picture for each id.
            assertNotNull(shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.Widget_content).drawable)
        }
        assertEquals(1, system(Intent.ACTION_TIME_TICK).size)
        // Once the screen is off, neither the off event nor later ticks produce updates.
        assertEquals(0, system(Intent.ACTION_SCREEN_OFF).size)
        assertEquals(0, system(Intent.ACTION_TIME_TICK).size)

        controller.destroy()
        assertFalse(SurfTideDeltaService.started)
        // Destroying the service clears its registered widgets as well as the started flag.
        assertTrue(SurfTideDeltaService.appWidgetInfoMap.isEmpty())
        // After destroy, no receiver is left, so even screen-on sends nothing.
        assertEquals(0, system(Intent.ACTION_SCREEN_ON).size)
    }
}

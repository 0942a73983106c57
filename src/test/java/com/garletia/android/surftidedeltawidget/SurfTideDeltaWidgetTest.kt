/*
 * Robolectric tests for the widget provider, driven by the broadcasts the home screen and system
 * send. place binds an id, optionally saves its place, and sends an update; send addresses each
 * broadcast to the provider explicitly and idles the main looper so it is handled. tap clicks a
 * view in the widget's layout and returns the activity started, or null. The tests cover starting
 * the service, drawing and its 10-second redraw limit, the More and Help buttons with their
 * fallbacks, and cleanup on removal.
 */
package com.garletia.android.surftidedeltawidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SurfTideDeltaWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = ComponentName(context, SurfTideDeltaWidget::class.java)
    private val manager = AppWidgetManager.getInstance(context)

    @Before
    fun freshService() {
        SurfTideDeltaService.started = false
        // The service's static state carries over between tests, so it is reset for each one.
        SurfTideDeltaService.appWidgetInfoMap.clear()
    }

    /** Places a widget as the home screen does, and updates it as the system does. */
    private fun place(id: Int, np: String?): View {
        shadowOf(manager).bindAppWidgetId(id, provider)
        if (np != null) SurfTideDeltaWidgetConfigureActivity.saveNP(context, id, np)
        update(id)
        // The view returned is the one the manager now holds for this id, updated by the provider.
        return shadowOf(manager).getViewFor(id)
    }

    private fun update(id: Int) = send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    private fun send(intent: Intent) {
        context.sendBroadcast(intent.setComponent(provider))
        ShadowLooper.idleMainLooper()
    }

    private fun picture(view: View) = view.findViewById<ImageView>(R.id.Widget_content).drawable

    private fun tap(view: View, id: Int): Intent? {
        view.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
        // Returns null when the click started no activity.
        return shadowOf(context).nextStartedActivity
    }

    @Test
    fun updateStartsTheServiceAndDrawsAConfiguredWidget() {
        val view = place(11, "Tokyo")
        assertEquals(SurfTideDeltaService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertEquals("Tokyo", view.findViewById<TextView>(R.id.appwidget_text).text.toString())
        // A configured widget clears the ready text that an unconfigured one shows.
        assertEquals("", view.findViewById<TextView>(R.id.ready_text).text.toString())
        val first = picture(view)
        assertNotNull(first)

        // within 10 s the picture is kept, after that it is drawn again
        update(11)
        // assertSame checks the very same drawable object, meaning no new picture was made within
        // 10 s.
        assertSame(first, picture(view))
        // Moving the check time back 10 001 ms puts it just past the 10 s limit, so the next
        // update draws again.
        SurfTideDeltaService.appWidgetInfoMap[11]!!.tideCheckTime -= 10_001
        update(11)
        assertNotSame(first, picture(view))
    }

    @Test
    fun anUnconfiguredWidgetGetsNoPicture() {
        val view = place(12, null)
        // Without a saved place, no picture is set, and the ready text invites configuration
        // instead.
        assertNull(picture(view))
        assertEquals(context.getString(R.string.ready), view.findViewById<TextView>(R.id.ready_text).text.toString())
    }

    @Test
    fun tappingThePictureRedrawsThatWidget() {
        val view = place(13, "Osaka")
        val first = picture(view)
        // Expiring the limit first makes sure the tap really redraws rather than being skipped.
        SurfTideDeltaService.appWidgetInfoMap[13]!!.tideCheckTime -= 10_001
        tap(view, R.id.Widget_content)
        assertNotSame(first, picture(view))
    }

    @Test
    fun moreLaunchesTheMainAppWithThePlace() {
        shadowOf(context.packageManager).addActivityIfNotPresent(
            ComponentName(SurfTideDeltaWidget.STD_PACKAGE_NAME, SurfTideDeltaWidget.STD_CLASS_NAME))
        // With activity checking on, starting an activity that nothing resolves fails as on a
        // device, which the fallbacks below depend on.
        shadowOf(context).checkActivities(true)
        val started = tap(place(14, "Kushimoto"), R.id.more_text)!!
        assertEquals(SurfTideDeltaWidget.STD_CLASS_NAME, started.component!!.className)
        // The main app receives the place under the "NP" extra.
        assertEquals("Kushimoto", started.getStringExtra("NP"))
    }

    @Test
    fun moreOpensTheStoreWhenTheMainAppIsMissing() {
        shadowOf(context).checkActivities(true)
        val view = place(15, "Tokyo")
        // a store app handles market: links
        val store = ComponentName("store.app", "store.app.Details")
        shadowOf(context.packageManager).addActivityIfNotPresent(store)
        shadowOf(context.packageManager).addIntentFilterForActivity(store,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        assertEquals("market://details?id=${SurfTideDeltaWidget.STD_PACKAGE_NAME}", tap(view, R.id.more_text)!!.dataString)
        // The toast tells the user the main app is missing, even when the store opens.
        assertEquals("SurfTideDelta didn't install", ShadowToast.getTextOfLatestToast())

        // without a store app, a browser opens the web store
        shadowOf(context.packageManager).removeActivity(store)
        val browser = ComponentName("browser.app", "browser.app.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertEquals("https://play.google.com/store/apps/details?id=${SurfTideDeltaWidget.STD_PACKAGE_NAME}",
            tap(view, R.id.more_text)!!.dataString)

        // with neither, the tap opens nothing and the widget keeps running
        shadowOf(context.packageManager).removeActivity(browser)
        // With nothing able to open a link, both More and Help start nothing and raise no error.
        assertNull(tap(view, R.id.more_text))
        assertNull(tap(view, R.id.help_btn))
    }

    @Test
    fun helpOpensThePageForTheLocale() {
        val view = place(16, "Tokyo")
        assertEquals(Uri.parse("https://widget-help.example/app/manual/stda_widget_en.html"), tap(view, R.id.help_btn)!!.data)
        val locale = Locale.getDefault()
        // The help page depends on the default locale; Japan gets the page without the language
        // suffix.
        Locale.setDefault(Locale.JAPAN)
        try {
            assertEquals(Uri.parse("https://widget-help.example/app/manual/stda_widget.html"), tap(view, R.id.help_btn)!!.data)
        } finally {
            // The default locale is restored even if the assertion fails, so later tests are
            // unaffected.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun removalForgetsThePlaceAndTheLastStopsTheService() {
        place(17, "Tokyo")
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 17))
        // Deleting a widget forgets its place and drops it from the service's map.
        assertEquals("", SurfTideDeltaWidgetConfigureActivity.loadNP(context, 17))
        assertFalse(SurfTideDeltaService.appWidgetInfoMap.containsKey(17))

        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // Disabling the last widget stops the service.
        assertEquals(SurfTideDeltaService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }
}

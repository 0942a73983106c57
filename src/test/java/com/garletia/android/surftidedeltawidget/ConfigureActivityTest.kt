/*
 * Robolectric tests for the configuration screen, which walks an area list, a region list and a
 * place list held in a flipper. open binds a real widget id first, so adding a place can save it
 * and draw that widget. tap idles the main looper before reading a row, because the rows exist
 * only after layout, and idles again after the click so the flip and the title change have run.
 * The tests cover the full pick-and-add path, stepping back, closing, and starting without a
 * widget id.
 */
package com.garletia.android.surftidedeltawidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigureActivityTest {
    private val widgetId = 7

    private fun open(): ActivityController<SurfTideDeltaWidgetConfigureActivity> {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(AppWidgetManager.getInstance(context))
            .bindAppWidgetId(widgetId, ComponentName(context, SurfTideDeltaWidget::class.java))
        val intent = Intent(RuntimeEnvironment.getApplication(), SurfTideDeltaWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // setup() runs the activity through create, start and resume, so its lists are populated
        // before any tap.
        return Robolectric.buildActivity(SurfTideDeltaWidgetConfigureActivity::class.java, intent).setup()
    }

    /** Taps a row of a list as a user would, then lets the flip and its layout run. */
    private fun tap(activity: Activity, listId: Int, position: Int): String {
        val list = activity.findViewById<ListView>(listId)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val row = list.getChildAt(position)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The returned name is read from the tapped row, so callers can compare it with the title
        // or the saved place.
        return row.findViewById<TextView>(R.id.name).text.toString()
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.dlg_title).text.toString()

    @Test
    fun areaRegionPlaceThenAddSavesThePlaceAndDrawsTheWidget() {
        val controller = open()
        val activity = controller.get()
        assertEquals("Area", title(activity))
        // The counts asserted here and below come from the place data bundled with the app.
        assertEquals(2, activity.findViewById<ListView>(R.id.loc1).adapter.count)

        assertEquals("Kanto", tap(activity, R.id.loc1, 0))
        assertEquals("Kanto", title(activity))
        assertEquals("Kanagawa", tap(activity, R.id.loc2, 1))
        assertEquals("Kanagawa", title(activity))
        assertEquals(3, activity.findViewById<ListView>(R.id.loc3).adapter.count)
        val add = activity.findViewById<View>(R.id.add_button)
        // The add button stays hidden until a place is picked, and the next tap is what reveals
        // it.
        assertEquals(View.INVISIBLE, add.visibility)
        val place = tap(activity, R.id.loc3, 1)
        assertEquals(View.VISIBLE, add.visibility)

        add.performClick()
        // The saved place must be the exact name shown on the tapped row.
        assertEquals(place, SurfTideDeltaWidgetConfigureActivity.loadNP(activity, widgetId))
        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(widgetId, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Adding also updates the widget at once: its text shows the place and its image view
        // holds a picture.
        val views = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgetId)
        assertEquals(place, views.findViewById<TextView>(R.id.appwidget_text).text.toString())
        assertNotNull(views.findViewById<ImageView>(R.id.Widget_content).drawable)
    }

    @Test
    fun backStepsUpOneLevel() {
        val activity = open().get()
        tap(activity, R.id.loc1, 1)
        tap(activity, R.id.loc2, 0)
        val back = activity.findViewById<View>(R.id.back_button)
        back.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Kinki", title(activity))
        // One step back from the place list shows flipper child 1, the region list, titled with
        // the chosen area.
        assertEquals(1, activity.findViewById<android.widget.ViewFlipper>(R.id.locFlipper).displayedChild)
        back.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Area", title(activity))
        // At the top level the back button is hidden.
        assertEquals(View.INVISIBLE, back.visibility)
    }

    @Test
    fun closeCancels() {
        val activity = open().get()
        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Closing saves nothing, so loadNP gives an empty string for this id.
        assertEquals("", SurfTideDeltaWidgetConfigureActivity.loadNP(activity, widgetId))
    }

    @Test
    fun withoutWidgetIdItFinishesCancelled() {
        // With no widget id extra, the activity finishes cancelled, yet its layout is still
        // inflated.
        val activity = Robolectric.buildActivity(SurfTideDeltaWidgetConfigureActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNotNull(activity.findViewById<View>(R.id.close_button))
    }
}

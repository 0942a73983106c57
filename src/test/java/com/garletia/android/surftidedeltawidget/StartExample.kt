package com.garletia.android.surftidedeltawidget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.WeatherServer
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The start: with the weather stand-in running, does the home screen's part, places the widget,
 * configures it with the first area, region and place, lets the provider update it once the
 * picture may be drawn again (after 10 s), then writes the widget to target/widget.png and prints
 * its texts.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class StartExample {
    @Test
    fun placeAndShowTheWidget() {
        val server = WeatherServer.start(8765)
        val context = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(context)

        // The home screen asks for a widget id and binds the provider to it
        val host = AppWidgetHost(context, 1)
        shadowOf(host).setAppWidgetIdToAllocate(1)
        val id = host.allocateAppWidgetId()
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        val provider = ComponentName(context, SurfTideDeltaWidget::class.java)
        manager.bindAppWidgetIdIfAllowed(id, provider)

        // then opens the configuration screen, where the first area, region and place are tapped
        val intent = Intent(context, SurfTideDeltaWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(SurfTideDeltaWidgetConfigureActivity::class.java, intent).setup().get()
        for (list in intArrayOf(R.id.loc1, R.id.loc2, R.id.loc3).map { activity.findViewById<ListView>(it) }) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            list.performItemClick(list.getChildAt(0), 0, 0)
        }
        activity.findViewById<View>(R.id.add_button).performClick()

        // and, later, the system updates the provider; by then the weather has been fetched
        Thread.sleep(10_500)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        ShadowLooper.idleMainLooper()

        val widget = shadowOf(manager).getViewFor(id)
        val width = (250 * context.resources.displayMetrics.density).toInt()
        val height = (280 * context.resources.displayMetrics.density).toInt()
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        widget.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        widget.draw(Canvas(bitmap))
        FileOutputStream("target/widget.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Widget $id, place: " + SurfTideDeltaWidgetConfigureActivity.loadNP(context, id))
        for (text in intArrayOf(R.id.appwidget_text, R.id.ready_text, R.id.more_text, R.id.help_btn)) {
            println("  " + context.resources.getResourceEntryName(text) + ": " + widget.findViewById<TextView>(text).text)
        }
        println("Picture: target/widget.png")
        server.stop(0)
    }
}

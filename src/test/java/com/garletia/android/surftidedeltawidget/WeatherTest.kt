/*
 * Robolectric tests for the weather row of the widget picture and for the forecast fetch behind
 * it. Each test starts with an empty cache and a configured widget. update forces a fresh picture
 * by zeroing the tide check time and calling the provider's update directly. Because the fetch
 * runs on a background thread, cached polls the cache until an entry shows up or time runs out.
 * weatherRow gathers the pixel colours from 64% of the height downwards, where drawWeather starts,
 * so a single colour there means no weather was drawn.
 */
package com.garletia.android.surftidedeltawidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeatherServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val helper = DayWeatherItemHelper.getInstance()
    private val id = 31
    private var server: HttpServer? = null

    @Before
    fun placeTheWidget() {
        SurfTideDeltaService.appWidgetInfoMap.clear()
        // Saving null clears any cache left by an earlier test.
        helper.saveWeatherData(context, "Tokyo", null)
        shadowOf(manager).bindAppWidgetId(id, ComponentName(context, SurfTideDeltaWidget::class.java))
        SurfTideDeltaWidgetConfigureActivity.saveNP(context, id, "Tokyo")
    }

    @After
    fun stopTheServer() {
        server?.stop(0)
    }

    /** Updates the widget as the provider does, with its picture due, and returns the picture. */
    private fun update(): Bitmap {
        // With ?. this does nothing when the widget is not yet registered, and the update then
        // draws anyway.
        SurfTideDeltaService.appWidgetInfoMap[id]?.tideCheckTime = 0
        SurfTideDeltaWidget.updateAppWidget(context, manager, id)
        val image = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.Widget_content)
        return (image.drawable as BitmapDrawable).bitmap
    }

    private fun cached(waitMs: Long): DayWeatherItemHelper.WeatherData? {
        val end = System.currentTimeMillis() + waitMs
        do {
            helper.loadWeatherData(context, "Tokyo")?.let { return it }
            // Polls every 50 ms until the deadline passes.
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        return null
    }

    /** The colours in the weather row, below the tide part. */
    private fun weatherRow(bitmap: Bitmap): Set<Int> {
        val set = HashSet<Int>()
        for (y in (bitmap.height * 0.64).toInt() until bitmap.height) for (x in 0 until bitmap.width) set.add(bitmap.getPixel(x, y))
        return set
    }

    private fun stamp(cal: Calendar, pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(cal.time)

    @Test
    fun anUpdateFetchesTheForecastAndTheNextPictureShowsIt() {
        server = WeatherServer.start(8765)
        // The first picture cannot show the forecast: the download it starts finishes only
        // afterwards.
        assertEquals(1, weatherRow(update()).size)
        val weather = cached(10_000)!!
        val today = Calendar.getInstance()
        assertFalse(weather.isDifferentYmd(today))
        // 24 items is what the test weather server returns for the place.
        assertEquals(24, weather.data.size)
        assertEquals(today.get(Calendar.DAY_OF_MONTH), weather.data[0].dateTime.get(Calendar.DAY_OF_MONTH))
        assertTrue(weatherRow(update()).size > 1)
    }

    @Test
    fun aCacheFromAnotherDayIsNotDrawn() {
        SurfTideDeltaService.setWidgetIds(intArrayOf(id))
        // Stamping the check time now stops update from starting a fetch that would overwrite the
        // cache written below.
        SurfTideDeltaService.appWidgetInfoMap[id]!!.weatherCheckTime = System.currentTimeMillis()
        val today = Calendar.getInstance()
        // One item for today at 9:00, so a drawn column is visible in the weather row.
        val item = DayWeatherItemHelper.WeatherItem(stamp(today, "yyyy-MM-dd"), 900, "113", 1.2f, 90f, 0.8f, 12, 180, 20)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        for ((day, drawn) in listOf(yesterday to false, today to true)) {
            val weather = DayWeatherItemHelper.WeatherData(stamp(day, "yyyy-MM-dd kk:mm:ss"), arrayListOf(item))
            helper.saveWeatherData(context, "Tokyo", Gson().toJson(weather))
            // The same item is drawn only when the cache stamp is today's.
            assertEquals(drawn, weatherRow(update()).size > 1)
        }
    }

    @Test
    fun withoutAServerNothingIsCachedAndTheTideIsDrawn() {
        val picture = update()
        assertNull(cached(1_000))
        // The expected colour equals the fill under the tide curve, and this point lies just above
        // the curve's 44% bottom edge.
        assertEquals(0xFF1E88E5.toInt(), picture.getPixel(picture.width / 2, (picture.height * 0.43).toInt()))
    }

    @Test
    fun noSecondFetchWithinThirtyMinutes() {
        server = WeatherServer.start(8765)
        update()
        assertNotNull(cached(10_000))
        helper.saveWeatherData(context, "Tokyo", null)
        update()
        // Within 30 minutes of the first fetch, the second update fetches nothing, so the cleared
        // cache stays empty.
        assertNull(cached(1_000))
        // Moving the check time back 30 minutes plus 1 ms lets the next update fetch again.
        SurfTideDeltaService.appWidgetInfoMap[id]!!.weatherCheckTime -= 30 * 60 * 1000 + 1
        update()
        assertNotNull(cached(10_000))
    }
}

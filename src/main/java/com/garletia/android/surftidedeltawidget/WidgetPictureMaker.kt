/*
 * Draws a square picture for one widget while the object is being constructed, so a caller only
 * creates it and then reads bitmap. The init block paints the background. When the tide database
 * has data for np, it then runs drawTide, fetchWeather and drawWeather in that order onto one
 * Canvas that wraps bitmap; otherwise it writes a no-data message. All drawing shares a single
 * Paint, so each helper sets the colour and style it needs before it draws. fetchWeather only
 * starts a background download into the weather cache that drawWeather reads, so a new forecast
 * normally appears in a later picture, not in this one.
 */
package com.garletia.android.surftidedeltawidget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.garletia.android.tide.TideDB
import com.garletia.android.tide.TideTableMain
import com.garletia.android.tide.TideTool

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Draws the widget's picture: today's tide at place np, size x size pixels, with today's weather
 * from the cache below it. Asks for new weather at most every 30 min.
 */
class WidgetPictureMaker(
    private val context: Context,
    private val appWidgetId: Int,
    private val np: String,
    private val size: Int
) {
    companion object {
        const val TAG = "WidgetPictureMaker"
        private const val COLOR_BACK = 0xFF10243C.toInt()
        private const val COLOR_SEA = 0xFF1E88E5.toInt()
        private const val COLOR_NOW = 0xFFFF5252.toInt()
        private const val COLOR_SUN = 0xFFFFB300.toInt()
        private const val COLOR_WAVE = 0xFF4DD0E1.toInt()
        /**
         * Sentinel hours value for a missing event; hhmm compares against it exactly and prints
         * "--:--" instead of a clock time.
         */
        private const val NO_EVENT = 99.0
    }

    val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    /**
     * The canvas draws straight into bitmap, so every call below changes the picture the caller
     * reads.
     */
    private val canvas = Canvas(bitmap)
    /**
     * A single Paint is shared by every helper and keeps whatever colour, style and text settings
     * were set last, which is why each helper sets its own before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        XLog.d(TAG, "id=[$appWidgetId] np=[$np] size=[$size]")
        canvas.drawColor(COLOR_BACK)
        val tideDB = TideDB.getInstance(context)
        // Without tide data for np, nothing specific to the place is drawn and no weather is
        // fetched.
        if (tideDB.checkTideData(np)) {
            val now = Calendar.getInstance()
            drawTide(tideDB, now)
            // The same instant drives the now-line, the fetch throttle and the day check on the
            // cache, so all three agree on the date.
            fetchWeather(tideDB, now.timeInMillis)
            drawWeather(now)
        } else {
            drawText("No tide data", size / 2f, size / 2f, size / 12f, Color.WHITE, Paint.Align.CENTER)
            drawText(np, size / 2f, size * 0.6f, size / 16f, Color.WHITE, Paint.Align.CENTER)
        }
    }

    /**
     * Title, tide curve with the time now, high and low waters, sunrise and sunset.
     */
    private fun drawTide(tideDB: TideDB, now: Calendar) {
        val main = TideTableMain.getInstance()
        // The place is read from the database again whenever the loaded place is another one.
        val reload = main.tideTable.TD2()?.NP != np
        main.MakeTideTable(tideDB, np, now, reload)
        val coef = main.tideTable.COEF()

        val line = size / 14f
        // Calendar.MONTH counts from 0, hence the +1; a null Sio prints as nothing.
        drawText(String.format(Locale.US, "%s  %d/%d  %s", np, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), coef.Sio ?: ""),
                size * 0.03f, line, line * 0.8f, Color.WHITE, Paint.Align.LEFT)

        // Curve area
        val left = size * 0.03f
        val right = size * 0.97f
        val top = line * 1.4f
        val bottom = size * 0.44f
        val min = coef.yPos.min()
        val max = coef.yPos.max()
        // With a flat curve (max == min), span falls back to 1.0 to avoid dividing by zero, and
        // every point then lands on the bottom line.
        val span = if (max > min) max - min else 1.0
        // x maps 0..24 hours onto left..right; with size 200, left is 6 and right 194, so 12.0 h
        // gives 6 + 188 × 0.5 = 100. y maps min to bottom and max to top, so higher water is drawn
        // higher.
        fun x(hour: Double) = (left + (right - left) * hour / 24.0).toFloat()
        fun y(height: Double) = (bottom - (bottom - top) * (height - min) / span).toFloat()

        val path = Path()
        // The path starts and ends on the bottom edge, so once closed it fills the whole area
        // under the curve.
        path.moveTo(left, bottom)
        for (i in coef.yPos.indices) {
            // Sample i sits at i / 3 hours, so samples are 20 minutes apart: index 3 is 01:00 and
            // index 36 is 12:00.
            path.lineTo(x(i / 3.0), y(coef.yPos[i]))
        }
        path.lineTo(right, bottom)
        path.close()
        paint.style = Paint.Style.FILL
        paint.color = COLOR_SEA
        canvas.drawPath(path, paint)

        // The time now
        val hourNow = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0
        paint.color = COLOR_NOW
        paint.strokeWidth = size / 125f
        canvas.drawLine(x(hourNow), top, x(hourNow), bottom, paint)

        // High and low waters, time over height; unused slots stay 0
        val used = coef.ChoT.count { it != 0.0 }
        var tx = left
        for (i in coef.ChoT.indices) {
            if (coef.ChoT[i] == 0.0) continue
            paint.color = Color.WHITE
            canvas.drawCircle(x(coef.ChoT[i]), y(coef.ChoTC[i]), size / 80f, paint)
            drawText(hhmm(coef.ChoT[i]), tx, bottom + line * 0.9f, line * 0.6f, Color.WHITE, Paint.Align.LEFT)
            drawText("${Math.round(coef.ChoTC[i])}cm", tx, bottom + line * 1.6f, line * 0.6f, Color.WHITE, Paint.Align.LEFT)
            tx += (right - left) / used
        }

        // Sunrise and sunset
        drawText("Sunrise " + hhmm(coef.SEvent[2]) + "   Sunset " + hhmm(coef.SEvent[4]),
                left, bottom + line * 2.5f, line * 0.6f, COLOR_SUN, Paint.Align.LEFT)
    }

    /**
     * When the widget's 30 min are up, fetches the forecast for the place's position in the
     * background and caches it as JSON for a later picture. A failed fetch leaves the cache as it
     * was.
     */
    private fun fetchWeather(tideDB: TideDB, nowTime: Long) {
        // A widget with no entry in the service's map gets no fetch at all.
        val info = SurfTideDeltaService.appWidgetInfoMap[appWidgetId] ?: return
        if (!info.needWeatherImg(nowTime)) return
        // The check time is stamped before the thread starts, so it stands whether or not the
        // download succeeds.
        info.weatherCheckTime = nowTime
        val url = context.getString(R.string.weather_url) + "?" + tideDB.getLatLong(np)
        // The download runs off the main thread because Android refuses network access on it.
        Thread {
            try {
                val items = ArrayList<DayWeatherItemHelper.WeatherItem>()
                // A missing field or a body that is not an array throws inside the try, so the
                // whole forecast is dropped and nothing is saved.
                for (element in JsonParser.parseString(URL(url).readText()).asJsonArray) {
                    val o = element.asJsonObject
                    items.add(DayWeatherItemHelper.WeatherItem(o["date"].asString, o["time"].asInt,
                            o["weatherCode"].asString, o["sigHeight_m"].asFloat, o["swellDir"].asFloat,
                            o["swellHeight_m"].asFloat, o["tempC"].asInt, o["winddirDegree"].asInt,
                            o["windspeedKmph"].asInt))
                }
                // The stamp records the picture's time, not the moment the download ended.
                val timeStamp = SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault()).format(Date(nowTime))
                DayWeatherItemHelper.getInstance().saveWeatherData(context, np,
                        Gson().toJson(DayWeatherItemHelper.WeatherData(timeStamp, items)))
            } catch (e: Exception) {
                XLog.d(TAG, "Weather fetch failed: $e")
            }
        }.start()
    }

    /**
     * Today's weather from the cache, one column a time of day: icon, temperature, wave height,
     * swell direction, wind speed and wind direction. Nothing when the cache is from another day.
     */
    private fun drawWeather(now: Calendar) {
        val helper = DayWeatherItemHelper.getInstance()
        val weather = helper.loadWeatherData(context, np) ?: return
        if (weather.isDifferentYmd(now)) return
        // Only items whose date string equals today's yyyy-MM-dd get a column, even within a cache
        // from today.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now.time)

        val row = size / 14f * 0.55f
        // Eight columns share 94% of the width; with size 200 each is 23.5 wide, and item 0 is
        // centred at 6 + 11.75 = 17.75.
        val column = size * 0.94f / 8
        val icon = column * 0.7f
        val top = size * 0.64f
        for ((i, item) in weather.data.filter { it.date == today }.withIndex()) {
            // This must come before the getters below, which read the item last set on the shared
            // helper.
            helper.setItem(item)
            val cx = size * 0.03f + column * (i + 0.5f)
            // time holds hours and minutes as one number, so 900 / 100 gives the label "9h" and
            // the hour 9 for the icon.
            drawText("${item.time / 100}h", cx, top + row, row * 0.8f, Color.WHITE, Paint.Align.CENTER)
            // When no icon comes back, the column has a gap there and the texts below keep their
            // places.
            helper.getWeatherImg(context, item.time / 100)?.let {
                canvas.drawBitmap(it, null, RectF(cx - icon / 2, top + row * 1.3f, cx + icon / 2, top + row * 1.3f + icon), paint)
            }
            // y moves down one row per line; each arrow sits 0.6 row under its number, and the
            // extra row before the wind leaves room for the swell arrow.
            var y = top + row * 1.3f + icon + row
            drawText(helper.getTempC() + "°", cx, y, row * 0.8f, COLOR_SUN, Paint.Align.CENTER)
            y += row
            drawText(helper.getSigHeight_m() + "m", cx, y, row * 0.8f, COLOR_WAVE, Paint.Align.CENTER)
            drawArrow(cx, y + row * 0.6f, row * 0.8f, helper.changeAngle180(helper.getSwellDir()), COLOR_WAVE)
            y += row * 2
            drawText(helper.getWindspeed(), cx, y, row * 0.8f, Color.WHITE, Paint.Align.CENTER)
            drawArrow(cx, y + row * 0.6f, row * 0.8f, helper.changeAngle180(helper.getWinddirDegree()), Color.WHITE)
        }
    }

    /**
     * An arrow pointing up, turned clockwise by angle degrees.
     */
    private fun drawArrow(cx: Float, cy: Float, length: Float, angle: Float, color: Int) {
        val path = Path()
        // The tip is half a length above the centre, the back corners half a length below and a
        // third to each side, and the notch a quarter below, so the shape turns about its middle.
        path.moveTo(cx, cy - length / 2)
        path.lineTo(cx + length / 3, cy + length / 2)
        path.lineTo(cx, cy + length / 4)
        path.lineTo(cx - length / 3, cy + length / 2)
        path.close()
        // save and restore keep the rotation from reaching anything drawn after the arrow.
        canvas.save()
        canvas.rotate(angle, cx, cy)
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    private fun hhmm(hours: Double): String {
        // drawTide's sunrise and sunset labels rely on this to show "--:--" for a missing event.
        if (hours == NO_EVENT) return "--:--"
        return String.format(Locale.US, "%02d:%02d", TideTool.FNHH(hours), TideTool.FNMM(hours))
    }

    private fun drawText(text: String, x: Float, y: Float, textSize: Float, color: Int, align: Paint.Align) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = textSize
        paint.textAlign = align
        canvas.drawText(text, x, y, paint)
    }
}

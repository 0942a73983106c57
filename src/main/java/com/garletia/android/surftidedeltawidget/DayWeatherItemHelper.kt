/*
 * Holds one forecast item at a time and turns its fields into widget display values: an icon
 * bitmap from the assets, wave height, wind speed in m/s and temperature. WeatherData groups items
 * under a timestamp, and saveWeatherData/loadWeatherData keep it as JSON in a private
 * SharedPreferences file under a caller-chosen key. setItem must be called before the getters.
 * Until then they fall back to defaults such as "-", 0, an empty string, 100 or a null bitmap.
 * getInstance hands out one shared helper, so the current item and placeName are shared by every
 * caller that uses it.
 */
package com.garletia.android.surftidedeltawidget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DayWeatherItemHelper : Cloneable {
    companion object {
        const val TAG = "Widget_DayWeatherItemHelper"
        private const val PREFS_NAME = "com.garletia.android.surftidedeltawidget.WeatherCache"
        private var instance: DayWeatherItemHelper? = null
        /**
         * Creates the helper on the first call and returns that same object on every later call.
         */
        fun getInstance(): DayWeatherItemHelper {
            if (instance == null) {
                instance = DayWeatherItemHelper()
            }
            return instance!!
        }
    }

    /**
     * One forecast entry. The date string is parsed as yyyy-MM-dd into dateTime when the item is
     * constructed, so an unparsable date throws ParseException from the constructor.
     */
    open class WeatherItem(
        var date: String,
        var time: Int,
        var weatherCode: String,
        var sigHeight_m: Float,
        var swellDir: Float,
        var swellHeight_m: Float,
        var tempC: Int,
        var winddirDegree: Int,
        var windspeedKmph: Int
    ) {
        var dateTime: Calendar = Calendar.getInstance()
        init {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // The pattern has no time fields, so dateTime holds the start of that day, and the
            // separate time field is not merged into it.
            dateTime.time = dateFormat.parse(date)
        }
    }
    /**
     * A list of forecast items with the timestamp they belong to, parsed into dateTime at
     * construction.
     */
    open class WeatherData(
        var timeStamp: String,
        var data: ArrayList<WeatherItem>
    ){
        var dateTime: Calendar = Calendar.getInstance()
        init {
            // "kk" is the 1–24 hour-of-day field, not 0–23.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault())
            dateTime.time = dateFormat.parse(timeStamp)
        }
        /**
         * Returns true when the year, month or day differ and ignores the time of day, so two
         * timestamps on the same date at different hours return false.
         */
        fun isDifferentYmd(cal: Calendar): Boolean {
            return dateTime.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH) ||
                    dateTime.get(Calendar.MONTH) != cal.get(Calendar.MONTH) ||
                    dateTime.get(Calendar.YEAR) != cal.get(Calendar.YEAR)
        }
    }
    /**
     * Maps a weather code to two asset base names separated by a comma, the day icon first and the
     * night icon second. A code that is not in the table yields no icon.
     */
    private val weatherIconTbl =
        mapOf(
            "395" to "0012_heavy_snow_showers,0028_heavy_snow_showers_night",
            "392" to "0016_thundery_showers,0032_thundery_showers_night",
            "389" to "0024_thunderstorms,0040_thunderstorms_night",
            "386" to "0016_thundery_showers,0032_thundery_showers_night",
            "377" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "374" to "0013_sleet_showers,0029_sleet_showers_night",
            "371" to "0012_heavy_snow_showers,0028_heavy_snow_showers_night",
            "368" to "0011_light_snow_showers,0027_light_snow_showers_night",
            "365" to "0013_sleet_showers,0029_sleet_showers_night",
            "362" to "0013_sleet_showers,0029_sleet_showers_night",
            "359" to "0018_cloudy_with_heavy_rain,0034_cloudy_with_heavy_rain_night",
            "356" to "0010_heavy_rain_showers,0026_heavy_rain_showers_night",
            "353" to "0009_light_rain_showers,0025_light_rain_showers_night",
            "350" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "338" to "0020_cloudy_with_heavy_snow,0036_cloudy_with_heavy_snow_night",
            "335" to "0012_heavy_snow_showers,0028_heavy_snow_showers_night",
            "332" to "0020_cloudy_with_heavy_snow,0036_cloudy_with_heavy_snow_night",
            "329" to "0020_cloudy_with_heavy_snow,0036_cloudy_with_heavy_snow_night",
            "326" to "0011_light_snow_showers,0027_light_snow_showers_night",
            "323" to "0011_light_snow_showers,0027_light_snow_showers_night",
            "320" to "0019_cloudy_with_light_snow,0035_cloudy_with_light_snow_night",
            "317" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "314" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "311" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "308" to "0018_cloudy_with_heavy_rain,0034_cloudy_with_heavy_rain_night",
            "305" to "0010_heavy_rain_showers,0026_heavy_rain_showers_night",
            "302" to "0018_cloudy_with_heavy_rain,0034_cloudy_with_heavy_rain_night",
            "299" to "0010_heavy_rain_showers,0026_heavy_rain_showers_night",
            "296" to "0017_cloudy_with_light_rain,0025_light_rain_showers_night",
            "293" to "0017_cloudy_with_light_rain,0033_cloudy_with_light_rain_night",
            "284" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "281" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "266" to "0017_cloudy_with_light_rain,0033_cloudy_with_light_rain_night",
            "263" to "0009_light_rain_showers,0025_light_rain_showers_night",
            "260" to "0007_fog,0007_fog",
            "248" to "0007_fog,0007_fog",
            "230" to "0020_cloudy_with_heavy_snow,0036_cloudy_with_heavy_snow_night",
            "227" to "0019_cloudy_with_light_snow,0035_cloudy_with_light_snow_night",
            "200" to "0016_thundery_showers,0032_thundery_showers_night",
            "185" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "182" to "0021_cloudy_with_sleet,0037_cloudy_with_sleet_night",
            "179" to "0013_sleet_showers,0029_sleet_showers_night",
            "176" to "0009_light_rain_showers,0025_light_rain_showers_night",
            "143" to "0006_mist,0006_mist",
            "122" to "0004_black_low_cloud,0004_black_low_cloud",
            "119" to "0003_white_cloud,0004_black_low_cloud",
            "116" to "0002_sunny_intervals,0008_clear_sky_night",
            "113" to "0001_sunny,0008_clear_sky_night"
        )

    /**
     * The item that every getter reads. It stays null until setItem is called.
     */
    private var item: WeatherItem? = null
    fun setItem(item: WeatherItem) {
        this.item = item
    }

    var placeName: String = ""
    /**
     * Clears only placeName and leaves the current item in place.
     */
    fun reset() {
        placeName = ""
    }

    /**
     * A null jsonStr deletes the key rather than storing null. apply() writes asynchronously.
     */
    fun saveWeatherData(context: Context, key: String, jsonStr: String?) {
        val sharedPref = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        if (jsonStr != null) {
            editor.putString(key, jsonStr)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }
    /**
     * Returns null when nothing is stored under the key. Malformed JSON makes Gson throw instead.
     */
    fun loadWeatherData(context: Context, key: String): WeatherData? {
        var item: WeatherData? = null
        val sharedPref = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        val jsonStr = sharedPref.getString(key, null)
        if (jsonStr != null) {
            val gsonItem = object : TypeToken<WeatherData>() {}.type
            item = Gson().fromJson<WeatherData>(jsonStr, gsonItem)
        }
        return item
    }


    /**
     * Returns null when there is no item or its code is missing from the table. Otherwise it picks
     * index 0 for day or 1 for night and builds an asset path, e.g. code "113" at night gives
     * "_0008_clear_sky_night.png".
     */
    private fun getWeatherIconAtCode(isDayIcon: Boolean): String? {
        var result: String? = null
        val iconNames = weatherIconTbl[item?.weatherCode]
        if (iconNames != null) {
            val words = iconNames.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            val imgKey = words[ if (isDayIcon) 0 else 1 ]
            result = "_$imgKey.png"
        }
        return result
    }

    /**
     * Rotates by 180° and wraps with integer modulo, dropping the fraction: 270.7 → 450.7 → 450 →
     * 90. An input below -180 stays negative, e.g. -200 → -20.
     */
    private fun changeAngle180(angle: Float?): Float? {
        return if (angle == null) {
            null
        } else {
            ((angle + 180).toInt() % 360).toFloat()
        }
    }

    /*
        Weather icon from the assets; the day icon is used from 6 to 18 o'clock
     */
    fun getWeatherImg(context: Context, hour: Int): Bitmap? {
        // Hours 6 through 18 inclusive use the day icon, so 18 is day and 19 is night.
        val isDay = hour in 6..18
        val imgName = getWeatherIconAtCode(isDay)
        var iStream: InputStream? = null
        if (imgName != null){
            // assets.open throws IOException if the named file is not among the assets.
            iStream = context.assets.open(imgName)
        }
        // decodeStream returns null for data it cannot decode.
        val result = if (iStream != null) BitmapFactory.decodeStream(iStream) else null
        iStream?.close()
        return result
    }

    /**
     * Non-null form of the same arithmetic, e.g. 10 → 190 and 200 → 20.
     */
    fun changeAngle180(angle: Float): Float {
        return ((angle + 180).toInt() %360).toFloat()
    }
    fun getSwellDir(): Float {
        // Returns 0 when no item is set.
        return item?.swellDir ?:0F
    }

    fun getSigHeight_m(): String {
        // Uses one decimal in the default locale, so the decimal separator can be a comma, and
        // returns "-" when no item is set.
        return item?.sigHeight_m?.let { String.format("%.1f", it) } ?: "-"
    }

    fun getWinddirDegree(): Float {
        return (item?.winddirDegree ?: 0).toFloat()
    }

    fun getWindspeed(): String {
        // Converts km/h to m/s by ×1000/3600, e.g. 18 → 5.0.
        val wspd = (item?.windspeedKmph ?: 0).toFloat() * 1000 / 3600
        // Zero wind, or no item, gives an empty string rather than "0.0".
        return if (wspd <= 0) "" else String.format("%.1f", wspd)
    }

    fun getTempC(): String {
        return item?.tempC?.toString() ?: "-"
    }
    fun getTempCInt(): Int {
        // Returns 100 when no item is set.
        return item?.tempC ?: 100
    }
}

/*
 * Keeps the widgets redrawn while the screen is on, running as a foreground service. On creation
 * it registers one receiver for screen on, screen off and the per-minute time tick; a screen-on
 * event, or a tick while the screen is on, sends an UPDATE_WIDGETS broadcast to
 * SurfTideDeltaWidget carrying every id in appWidgetInfoMap. The companion object holds the state
 * shared with the widget: the started flag, isScreenOn, and appWidgetInfoMap, which the widget
 * fills through setWidgetIds and trims through removeWidgetId. onStartCommand promotes the service
 * to the foreground and sets started, and onDestroy clears both started and the map.
 */
package com.garletia.android.surftidedeltawidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

class SurfTideDeltaService : Service() {

    /**
     * ウィジェットの更新を依頼
     */
    private fun updateWidgets(context: Context, appWidgetIds: IntArray) {

        for (id in appWidgetIds) {
            XLog.d(TAG, "ウィジェット更新依頼 id=[$id]")
        }

        // The explicit component means only the widget provider receives this broadcast, and its
        // onReceive redraws each listed id.
        val intent = Intent(context, SurfTideDeltaWidget::class.java).apply {
            action = SurfTideDeltaWidget.UPDATE_WIDGETS
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        }
        sendBroadcast(intent)
    }

    /**
     * 各種ブロードキャストを受信。
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // isScreenOn suppresses tick updates while the screen is off, and screen-on sends one
            // immediate refresh to catch up.
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    XLog.d(TAG, " --> ACTION_SCREEN_ON")
                    isScreenOn = true
                    // The keys are copied into an array before broadcasting; with an empty map the
                    // broadcast carries an empty array and no widget is redrawn.
                    val appWidgetIds = appWidgetInfoMap.keys
                    updateWidgets(context, appWidgetIds.toIntArray())
                }
                Intent.ACTION_SCREEN_OFF -> {
                    XLog.d(TAG, " --> ACTION_SCREEN_OFF")
                    isScreenOn = false
                }
                Intent.ACTION_TIME_TICK -> {
                    XLog.d(TAG, " --> ACTION_TIME_TICK")
                    if (isScreenOn) {
                        val appWidgetIds = appWidgetInfoMap.keys
                        updateWidgets(context, appWidgetIds.toIntArray())
                    }
                }
            }
        }
    }

    /**
     * サービス生成時
     */
    override fun onCreate() {
        super.onCreate()
        XLog.d(TAG, " --> サービス開始")

        // 画面ON/OFFと時刻の変化を受ける
        applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        // These actions are delivered only to receivers registered at runtime, and the single
        // unregisterReceiver in onDestroy removes this receiver for all three filters.
        applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    /**
     * 消滅時
     */
    override fun onDestroy() {
        // With started false, the next widget onUpdate starts the service again; ids return to the
        // map only as widgets are redrawn.
        applicationContext.unregisterReceiver(receiver)
        started = false
        appWidgetInfoMap.clear()

        XLog.d(TAG, " --> サービス停止")
        super.onDestroy()
    }

    /**
     * サービス開始
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        XLog.d(TAG, "onStartCommand")

        // From API 26 a notification needs a channel; recreating the same channel id on later
        // start commands does not add a second channel.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "service"
            val channelName: CharSequence = "SurfTideDeltaService"
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
            Notification.Builder(applicationContext, channelId)
                    .setContentTitle("SurfTideDeltaService")
                    .setSmallIcon(R.mipmap.ic_launcher_alpha)
                    .setContentText(applicationContext.getString(R.string.service_info))
        } else {
            Notification.Builder(applicationContext)
                    .setContentTitle("SurfTideDeltaService")
                    .setSmallIcon(R.mipmap.ic_launcher_alpha)
                    .setContentText(applicationContext.getString(R.string.service_info))
        }
        // The widget starts the service with startForegroundService on API 26+, which requires
        // this startForeground call; startId doubles as the notification id.
        startForeground(startId, builder.build())
        started = true

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The service cannot be bound and is only started or stopped through intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Per-widget check times in epoch milliseconds; the 0 given by setWidgetIds makes the first
     * check due at once.
     */
    open class AppWidgetInfo(var tideCheckTime: Long, var weatherCheckTime: Long) {
        fun needTideImg(nowTime: Long) : Boolean{
            // Example: tideCheckTime 0 makes any current time exceed 10,000 ms, so the result is
            // true; once it is set to now, calls within the next 10 s return false.
            val THRESHOLD_MS = 10 * 1000 // 10秒
            return nowTime - tideCheckTime > THRESHOLD_MS
        }

        fun needWeatherImg(nowTime: Long) : Boolean{
            val THRESHOLD_MS = 30 * 60 * 1000 // 30分
            return nowTime - weatherCheckTime > THRESHOLD_MS
        }
    }

    companion object {

        const val TAG = "WidgetService"
        internal var started = false
        internal var isScreenOn = true
        internal var appWidgetInfoMap = HashMap<Int, AppWidgetInfo>()

        /**
         * ロード済みウィジェットIDを登録。
         */
        internal fun setWidgetIds(appWidgetIds: IntArray) {
            // Existing entries are kept, so their timestamps survive repeated registration, and
            // duplicate ids in the array add nothing.
            for (id in appWidgetIds) {
                if (!appWidgetInfoMap.containsKey(id)) {
                    appWidgetInfoMap[id] = AppWidgetInfo(0, 0)
                }
            }
        }

        /**
         * ウィジェットIDを削除。
         */
        internal fun removeWidgetId(appWidgetId: Int) {
            // An id that is not in the map is ignored.
            if (appWidgetInfoMap.containsKey(appWidgetId)) {
                appWidgetInfoMap.remove(appWidgetId)
            }
        }

    }
}

/*
 * Draws each widget from its saved NP string, wires its tap targets and handles the broadcasts
 * those taps send. onUpdate starts the service when its started flag is false and then redraws
 * every given id through updateAppWidget; the service reenters that same path through
 * UPDATE_WIDGETS broadcasts handled in onReceive. updateAppWidget registers the id in the
 * service's map before reading it, and renders a new bitmap only when NP is non-empty and the last
 * tide image is more than 10 seconds old. Tapping the picture requests an update, tapping the more
 * text opens the other app with NP, with the store as fallback, and the help button opens a manual
 * page chosen by language. Deleting widgets drops their NP and map entries, and removing the last
 * one stops the service.
 */
package com.garletia.android.surftidedeltawidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import android.widget.Toast
import java.util.Date
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 */
class SurfTideDeltaWidget : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        XLog.d(TAG, "onEnabled")
        super.onEnabled(context)
    }

    /**
     * システムが定期更新時に呼び出し
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // 有効なappWidgetIdsを受け取る。
        for (id in appWidgetIds) {
            XLog.d(TAG, "onUpdate id=$id")
        }

        // サービス未起動なら開始
        if (!SurfTideDeltaService.started) {
            val intent = Intent(context, SurfTideDeltaService::class.java)
            // From API 26 a background app must use startForegroundService, and the service
            // answers by calling startForeground in onStartCommand; started turns true only there,
            // so an update that arrives before that sends another start request.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            XLog.d(TAG, " --> Start service[${Build.VERSION.SDK_INT}]")
        }

        // ウィジェットを更新
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * ウィジェットはキャンセルされた。
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // For each deleted id, its stored NP and its entry in the service's map are removed.
        for (appWidgetId in appWidgetIds) {
            XLog.d(TAG, "onDeleted id=[$appWidgetId]")
            SurfTideDeltaWidgetConfigureActivity.deleteNP(context, appWidgetId)
            SurfTideDeltaService.removeWidgetId(appWidgetId)
        }
    }

    /**
     * 最後のウィジェットがキャンセルされた。
     */
    override fun onDisabled(context: Context) {
        XLog.d(TAG, "onDisabled with Stop service")
        val intent = Intent(context, SurfTideDeltaService::class.java)
        // Stopping the service runs its onDestroy, which resets started and empties the map, so a
        // widget added later starts it again.
        context.stopService(intent)
        super.onEnabled(context)
    }

    /**
     * ブロードキャスト受信
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class dispatches the standard widget actions first, so a picture tap that
        // carries ACTION_APPWIDGET_UPDATE ends up in onUpdate.
        super.onReceive(context, intent)
        if (context == null || intent == null) return

        when (intent.action) {
            UPDATE_WIDGETS -> {
                // The !! relies on the sender always adding the id array, as the service's
                // updateWidgets does.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!

                // ウィジェットを更新
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
            LAUNCH_BUTTON_TAP -> {
                // If the id extra is missing, 0 is used.
                launchSurfTideDelta(context, intent.getIntExtra(LAUNCH_BUTTON_TAP_APP_ID, 0))
            }
            HELP_BUTTON_TAP -> {
                var uriStr = "https://widget-help.example/app/manual/stda_widget"
                // The page name gets an English suffix unless the default locale's language is
                // Japanese, and then the .html extension.
                if (!isJapanese()) uriStr += "_en"
                uriStr += ".html"
                val url = Uri.parse(uriStr)
                val intent = Intent(Intent.ACTION_VIEW, url)
                // NEW_TASK is needed because the activity is started from a receiver context, not
                // from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no app can open the page, the failure is only logged.
                    XLog.d(TAG, "HELP-ERR: ${e.message}")
                }
            }
        }
    }

    /**
     * SurfTideDeltaを起動
     */
    private fun launchSurfTideDelta(context: Context, appWidgetId: Int) {

        // param作成
        val param = SurfTideDeltaWidgetConfigureActivity.loadNP(context, appWidgetId)

        //　起動
        val intent = Intent()
        // The target is an explicit activity in another package, so it resolves only if that app
        // is installed.
        intent.setClassName(STD_PACKAGE_NAME, STD_CLASS_NAME)
        // CLEAR_TASK together with NEW_TASK replaces any existing task of that app, so each launch
        // starts fresh with the new NP.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("NP", param)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // 未インストール
            Toast.makeText(context, "SurfTideDelta didn't install", Toast.LENGTH_SHORT).show()

            // ストアへ
            showPlayStore(context)
        } catch (e: Exception) {
            // Other failures, such as a refused launch, only log and show a toast, with no store
            // fallback.
            XLog.d(TAG, "LAUNCH-ERR: ${e.message}")
            Toast.makeText(context, "Couldn't launch SurfTideDelta", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ストア画面を表示。
     */
    private fun showPlayStore(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The market scheme is handled by a store app; if starting it throws, the same intent is
        // retried with the web page address.
        intent.data = Uri.parse("market://details?id=$STD_PACKAGE_NAME")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            XLog.d(TAG, "STORE-ERR: ${e.message}")
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$STD_PACKAGE_NAME")
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // If the second attempt also fails, it is only logged.
                XLog.d(TAG, "STORE-ERR: ${e.message}")
            }
        }
    }

    companion object {
        const val STD_PACKAGE_NAME = "com.garletia.android.surftidedelta"
        const val STD_CLASS_NAME = "com.garletia.android.surftidedelta.ActivityMain"
        const val TAG = "WidgetMain"
        const val UPDATE_WIDGETS = "com.garletia.android.surftidedeltawidget.UPDATE_WIDGETS"
        const val LAUNCH_BUTTON_TAP = "com.garletia.android.surftidedeltawidget.LAUNCH_TAP"
        const val LAUNCH_BUTTON_TAP_APP_ID = "com.garletia.android.surftidedeltawidget.LAUNCH_TAP_APP_ID"
        const val HELP_BUTTON_TAP = "com.garletia.android.surftidedeltawidget.HELP_TAP"
        /**
         * This size is multiplied by display density: at density 2.0 the bitmap is 500 px.
         */
        private const val PICTURE_BASE_SIZE = 250

        /**
         * Evaluated once when the companion object is initialised, whereas isJapanese reads the
         * locale on every call.
         */
        @JvmField
        var isJP = isJapanese()

        /**
         * 日本語？
         */
        internal fun isJapanese(): Boolean {
            val stdLocale = Locale.getDefault()
            // Compares only the ISO language code, so every Japanese locale matches whatever its
            // country.
            return stdLocale.language == "ja"
        }

        /**
         * ウィジェットを更新。
         */
        internal fun updateAppWidget(context: Context,
                                     appWidgetManager: AppWidgetManager,
                                     appWidgetId: Int) {
            XLog.d(TAG, "ウィジェット更新 id=[$appWidgetId]")

            // NPのスタイルでパラメータをもらう
            val np = SurfTideDeltaWidgetConfigureActivity.loadNP(context, appWidgetId)

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.surf_tide_delta_widget)
            views.setTextViewText(R.id.appwidget_text, np)

            // サービスにウィジェットIDを登録
            SurfTideDeltaService.setWidgetIds(intArrayOf(appWidgetId))

            // 設定完了していれば画像をセット 10秒以上前なら更新
            val nowTime = Date().time
            // The !! lookups below depend on setWidgetIds above having created this id's entry.
            if (np.isNotEmpty()) {
                if (SurfTideDeltaService.appWidgetInfoMap[appWidgetId]!!.needTideImg(nowTime)) {
                    views.setTextViewText(R.id.ready_text, "")
                    // The check time is stored before rendering, so another update within 10
                    // seconds skips the bitmap.
                    SurfTideDeltaService.appWidgetInfoMap[appWidgetId]!!.tideCheckTime = nowTime
                    // The pixel size follows screen density, so the picture keeps the same
                    // physical size on different screens.
                    val scale = context.resources.displayMetrics.density
                    val bitmap = WidgetPictureMaker(
                            context, appWidgetId, np, (scale * PICTURE_BASE_SIZE).toInt())
                            .bitmap
                    views.setImageViewBitmap(R.id.Widget_content, bitmap)
                }
            }

            // タップでAppWidgetUpdateに飛ぶ
            run {
                // This sends the standard update action for this id alone, and super.onReceive
                // routes it to onUpdate.
                val intent = Intent(context, SurfTideDeltaWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                }
                // Extras do not count when PendingIntents are matched, so using the widget id as
                // request code keeps each widget's intent separate; FLAG_UPDATE_CURRENT replaces
                // the stored extras.
                val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.Widget_content, pendingIntent)
            }

            // SurfTideDeltaの起動
            run {
                val intent = Intent(context, SurfTideDeltaWidget::class.java).apply {
                    action = LAUNCH_BUTTON_TAP
                    putExtra(LAUNCH_BUTTON_TAP_APP_ID, appWidgetId)
                }
                // This uses the same request code as the picture intent, but its different action
                // keeps it a separate PendingIntent.
                val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.more_text, pendingIntent)
            }

            // ヘルプ起動
            run {
                val intent = Intent(context, SurfTideDeltaWidget::class.java).apply {
                    action = HELP_BUTTON_TAP
                }
                // The help intent carries no extras, and one is still created per widget id.
                val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.help_btn, pendingIntent)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

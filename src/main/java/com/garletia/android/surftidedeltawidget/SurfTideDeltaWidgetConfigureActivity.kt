/*
 * Lets the user pick a place by drilling down through three ListViews held in a ViewFlipper, at
 * levels 0 to 2. A tap at level 0 or 1 loads the tapped item's data into the next list's adapter
 * and slides that list in, while the back button steps down one level with the slide reversed. The
 * field nowLevel tracks which list is shown, and titles holds the header text for each level.
 * Tapping add at level 2 stores the checked item's value under this widget's id, refreshes the
 * widget and returns RESULT_OK. The companion functions save, load and delete that stored value.
 */
package com.garletia.android.surftidedeltawidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper

import com.garletia.android.tide.TideDB

/**
 * The configuration screen for the [SurfTideDeltaWidget] AppWidget.
 */
class SurfTideDeltaWidgetConfigureActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries an id, and onCreate finishes at
     * once in that case.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val lists:ArrayList<ListView> = ArrayList<ListView>()
    private val titles = ArrayList<String>()
    /**
     * Index of the visible list, which is also the flipper's child index; only 0, 1 or 2 are set.
     */
    private var nowLevel = 0
    private var flipper:ViewFlipper? = null
    private var animLeftIn:Animation? = null
    private var animLeftOut:Animation? = null
    private var animRightIn:Animation? = null
    private var animRightOut:Animation? = null
    private var addButton:LinearLayout? = null
    private var backButton:LinearLayout? = null
    private var title: TextView? = null

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setContentView(R.layout.surf_tide_delta_widget_configure)
        setResult(RESULT_CANCELED)

        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val context = this
        // Index 0 holds the fixed area heading, and changeLevel adds the heading for each deeper
        // level when moving forward.
        titles.add(0, resources.getString(R.string.area))
        title = findViewById<TextView>(R.id.dlg_title)
        title?.text = titles[0]

        flipper = findViewById<ViewFlipper>(R.id.locFlipper)

        animLeftIn = AnimationUtils.loadAnimation(context, R.anim.left_in)
        animLeftOut = AnimationUtils.loadAnimation(context, R.anim.left_out)
        animRightIn = AnimationUtils.loadAnimation(context, R.anim.right_in)
        animRightOut = AnimationUtils.loadAnimation(context, R.anim.right_out)

        lists.add(findViewById(R.id.loc1))
        lists.add(findViewById(R.id.loc2))
        lists.add(findViewById(R.id.loc3))

        // The range 0..2 matches the three lists added above. Each adapter is given its level
        // index, and each listener captures i so selectItem knows which level was tapped.
        for(i in 0..2) {
            lists[i].overScrollMode = View.OVER_SCROLL_NEVER
            lists[i].adapter = LocationAdapter(this, i)
            lists[i].onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, view: View, position: Int, _: Long ->
                view.isSelected = true
                selectItem(i, position)
            }
        }

        addButton = findViewById(R.id.add_button)
        addButton?.setOnClickListener {
            // The add button is made visible only by a tap on level 2 (the else branch of
            // selectItem), so a checked position exists by the time this runs.
            val position = lists[2].checkedItemPosition
            val adapter = lists[2].adapter as LocationAdapter
            val data:TideDB.PlaceData = adapter.getItem(position) as TideDB.PlaceData
            val noaaPlace:String = data.value
            selectedPlace(context, noaaPlace)
            finish()
        }

        backButton = findViewById(R.id.back_button)
        backButton?.setOnClickListener {
            // The old level is kept before nowLevel changes so changeLevel can tell which list is
            // being left; at level 0 neither branch matches and nothing happens.
            val preLevel = nowLevel
            when(nowLevel){
                1 -> {
                    flipAnimationSetting(false)
                    backButton?.visibility = View.INVISIBLE
                    nowLevel = 0
                    changeLevel(preLevel, nowLevel, false)
                }
                2 -> {
                    flipAnimationSetting(false)
                    addButton?.visibility = View.INVISIBLE
                    nowLevel = 1
                    changeLevel(preLevel, nowLevel, false)
                }
            }
        }
        val closeButton = findViewById<LinearLayout>(R.id.close_button)
        closeButton.setOnClickListener {
            finish()
        }

    }

    private fun selectedPlace(context: Context, place:String) {
        // Save the selected place for this widget
        XLog.d(TAG, "選択場所: $place")
        // The key is the prefix plus the id, so widget 42 is stored under "appwidget_NP42".
        saveNP(context,appWidgetId, place)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        SurfTideDeltaWidget.updateAppWidget(context, appWidgetManager, appWidgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Replaces the CANCELED result set in onCreate; the add listener calls finish right after
        // this returns.
        setResult(RESULT_OK, resultValue)


    }

    /**
     * The parameter nowLevel is the tapped list's level and shadows the field, which is written
     * through this. For example, a tap in list 0 sets the field to 1 and calls changeLevel(0, 1,
     * true).
     */
    private fun selectItem(nowLevel:Int, position:Int) {
        XLog.d(TAG, "selectItem Level[${nowLevel}]  Position:[${position}]")
        when(nowLevel) {
            0 -> {
                flipAnimationSetting(true)
                backButton?.visibility = View.VISIBLE
                this.nowLevel = 1

                changeLevel(nowLevel, this.nowLevel, true)
            }
            1 -> {
                flipAnimationSetting(true)
                addButton?.visibility = View.INVISIBLE
                this.nowLevel = 2

                changeLevel(nowLevel, this.nowLevel, true)
            }
            else -> {
                // A tap in the last list moves nowhere; it only reveals the add button.
                addButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Going forward, the new list enters from the right and the old one leaves to the left; going
     * back, both directions are swapped.
     */
    private fun flipAnimationSetting(isNext:Boolean) {
        if(isNext) {
            flipper?.inAnimation = animRightIn
            flipper?.outAnimation = animLeftOut
        }else{
            flipper?.inAnimation = animLeftIn
            flipper?.outAnimation = animRightOut
        }
    }

    private fun changeLevel(preLevel:Int, newLevel:Int, isNext:Boolean) {
        if (isNext) {    // 次へ
            // The item checked in the list being left supplies the PlaceData that the next list's
            // adapter is rebuilt from.
            val preP = lists[preLevel].checkedItemPosition
            val pre = lists[preLevel].adapter as LocationAdapter
            val new = lists[newLevel].adapter as LocationAdapter
            val data:TideDB.PlaceData = pre.getItem(preP) as TideDB.PlaceData
            new.changeData(data)

            // Inserted at newLevel so that the title read at the end of this method belongs to the
            // new level.
            titles.add(newLevel, data.value)

            lists[preLevel].invalidateViews()
            val selectP = lists[newLevel].checkedItemPosition
            moveTop(lists[newLevel])
            // Clears whatever position was checked in the newly shown list, so it starts with no
            // selection.
            lists[newLevel].setItemChecked(selectP, false)
        }else{  // 戻る
            // Going back keeps the earlier list's checked item, and after 600 ms the list scrolls
            // to that item and redraws.
            lists[newLevel].postDelayed( {
                val selectP = lists[newLevel].checkedItemPosition

                XLog.d("${TAG}select before", selectP.toString())

                lists[newLevel].setSelection(selectP)
                lists[newLevel].invalidateViews()

            },600)
        }
        // Changing the child runs the in and out animations chosen by flipAnimationSetting just
        // before.
        flipper?.displayedChild = newLevel

        title?.text = titles[newLevel]
    }

    fun moveTop(view: ListView) {
        // A Handler made with no Looper binds to the calling thread's looper, which here is the UI
        // thread.
        val handler = Handler()
        // Scroll back to the top after a short delay
        handler.postDelayed({ view.setSelectionFromTop(0, 0) }, 100)
    }
    companion object {
        const val TAG = "WidgetConfigure"

        private const val PREFS_NAME = "com.garletia.android.surftidedeltawidget.Prefs"
        private const val PREF_NP_KEY = "appwidget_NP"

        // Save the selected place for this widget
        internal fun saveNP(context: Context, appWidgetId: Int, text: String) {
            // Mode 0 is MODE_PRIVATE, and apply writes the change to disk asynchronously.
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_NP_KEY + appWidgetId, text)
            prefs.apply()
        }


        internal fun loadNP(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0)
            // Returns an empty string when nothing is stored for this id.
            return prefs.getString(PREF_NP_KEY + appWidgetId, null) ?: ""
        }

        /**
         * Removes only this widget's key and leaves the entries for other widget ids in place.
         */
        internal fun deleteNP(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.remove(PREF_NP_KEY + appWidgetId)
            prefs.apply()
        }
    }
}

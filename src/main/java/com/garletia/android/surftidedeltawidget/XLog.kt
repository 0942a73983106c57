package com.garletia.android.surftidedeltawidget

import android.util.Log

/**
 * Debug log. The tide files call it from Java as XLog.d(...).
 */
object XLog {
    const val TAG = "Widget"

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}

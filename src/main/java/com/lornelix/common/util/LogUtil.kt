/*
 * Writes debug and error messages under the tag Hen, but only when HenConfigure reports debug
 * mode.
 */
package com.lornelix.common.util

import android.util.Log

import com.lornelix.common.base.HenConfigure

object LogUtil {
    const val TAG = "Hen"

    @JvmStatic
    fun logD(msg: String) {
        if (HenConfigure.isDebug())
            Log.d(TAG, msg)
    }

    @JvmStatic
    fun logE(msg: String) {
        if (HenConfigure.isDebug())
            Log.e(TAG, msg)
    }
}

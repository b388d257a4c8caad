/*
 * Debug-gated logging. isDebug is false and nothing here changes it, so both methods return
 * without writing anything.
 */
package com.net.x2

import android.util.Log

object LogUtil {

    private var isDebug = false

    fun e(tag:String = "", msg:String = ""){
        if (!isDebug) return
        Log.e(tag, msg)
    }

    fun d(tag:String = "", msg:String = ""){
        if (!isDebug) return
        Log.d(tag, msg)
    }
}

package com.example.x2_net.util

import android.content.Context

object MessageUtil {
    fun sendMsg2Service(context: Context, what: Int, content: String) {
        TODO()
    }
}

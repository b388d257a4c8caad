package com.example.x2_net.util

import android.content.Context

object AppManagerUtil {
    fun loadNetworkAppList(context: Context): List<Map<String, Any>> = TODO()
}

package com.example.x2_net.service

import android.content.Context

object V2RayServiceManager {
    fun setAppName(name: String) {
        TODO()
    }

    fun startV2Ray(context: Context) {
        TODO()
    }
}

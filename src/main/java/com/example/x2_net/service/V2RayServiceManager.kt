/*
 * Process-wide entry point that starts V2RayVpnService and names its VPN session. A name given to
 * setAppName holds until the process ends; until then the app's label is used.
 */
package com.example.x2_net.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {
    // VPN 会话名, 未设置时用应用名
    private var appName: String? = null

    fun setAppName(name: String) {
        appName = name
    }

    fun getAppName(context: Context): String =
        appName ?: context.applicationInfo.loadLabel(context.packageManager).toString()

    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}

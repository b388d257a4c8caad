/*
 * Lists the other installed packages that request the INTERNET permission. Each one is returned as
 * a map of package name, label and system-app flag.
 */
package com.example.x2_net.util

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object AppManagerUtil {
    /**
     * 已安装且申请了网络权限的应用 (本应用除外): 包名, 应用名, 是否系统应用
     */
    fun loadNetworkAppList(context: Context): List<Map<String, Any>> {
        val pm = context.packageManager
        return pm.getInstalledPackages(PackageManager.GET_PERMISSIONS).mapNotNull { pkg ->
            val info = pkg.applicationInfo
            // Skips packages without applicationInfo and this app itself. The != true comparison
            // treats a null permission array the same as one that lacks INTERNET.
            if (info == null || pkg.packageName == context.packageName ||
                pkg.requestedPermissions?.contains(Manifest.permission.INTERNET) != true
            ) return@mapNotNull null
            mapOf(
                "packageName" to pkg.packageName,
                "appName" to info.loadLabel(pm).toString(),
                "isSystemApp" to (info.flags and ApplicationInfo.FLAG_SYSTEM != 0)
            )
        }
    }
}

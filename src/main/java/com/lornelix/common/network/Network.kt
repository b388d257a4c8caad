/*
 * Extension functions that decide whether the device has a validated internet connection. The
 * Context form fetches the ConnectivityManager, returns false without one, and otherwise delegates
 * to the manager form with VPNs allowed.
 */
package com.lornelix.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

fun Context.isNetworkAvailable(): Boolean {
    ContextCompat
        .getSystemService(applicationContext, ConnectivityManager::class.java)
        ?.let {
            return it.isNetworkAvailable(null, true)
        }
    return false
}

fun ConnectivityManager.isNetworkAvailable(network: Network? = null, canVpn: Boolean = true): Boolean {
    // A null network falls back to activeNetwork, and with no capabilities, for example when there
    // is no active network, the result is false.
    val capabilities = getNetworkCapabilities(network ?: activeNetwork) ?: return false

    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) and
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        // This is checked before the transport branches, so with canVpn false a VPN running over
        // Wi-Fi is rejected instead of being accepted by the Wi-Fi branch.
        return if (!canVpn && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            false
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            true
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            true
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // This branch covers a VPN without Wi-Fi or cellular transport: before Android 10 the
            // legacy activeNetworkInfo decides, and from Android 10 on it counts as unavailable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                activeNetworkInfo?.isConnected ?: false
            } else {
                false
            }
        } else {
            true
        }
    }

    return false
}

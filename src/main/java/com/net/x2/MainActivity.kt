/*
 * Flutter host activity that wires the Bridge callbacks to the VPN permission prompt and to
 * VRayManager's start and stop. It also reports VRayManager's state changes back to Flutter
 * through STATE_METHOD as "on" or "off".
 */
package com.net.x2

import android.net.VpnService
import com.example.x2_net.VRayManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Bridge.init(this, flutterEngine, object : Bridge.Listener {
            override fun onPrepare() {
                // 未授权时弹出系统的 VPN 授权页
                VpnService.prepare(this@MainActivity)?.let { startActivityForResult(it, REQUEST_VPN) }
            }

            override fun onStart() = VRayManager.start(this@MainActivity)

            override fun onStop() = VRayManager.serviceStop(this@MainActivity)
        })
        // The listener is registered on each engine configuration, so the current engine is the
        // one that receives state.
        VRayManager.setStateListener(object : VRayManager.StateListener {
            override fun onStart() = Bridge.invokeFlutterMethod(STATE_METHOD, "on")

            override fun onStop() = Bridge.invokeFlutterMethod(STATE_METHOD, "off")
        })
    }

    companion object {
        const val REQUEST_VPN = 1
        const val STATE_METHOD = "vpn_state"
    }
}

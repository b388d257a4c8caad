/*
 * Application entry point that stores itself in mApp for code that needs a global context. It
 * starts MMKV, then pre-initialises the Hen SDK and runs ConduitManager.init, logging whether that
 * initialisation succeeded.
 */
package com.net.x2

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenInitListener
import com.lornelix.conduit.ConduitManager
import com.tencent.mmkv.MMKV
import io.flutter.app.FlutterApplication

class App: FlutterApplication() {


    companion object {
        lateinit var mApp: App
    }

    override fun onCreate() {
        super.onCreate()
        mApp = this
        MMKV.initialize(this)

        HenConfigure.preInit(this, "vpn", "YOUR_APP_KEY", false);
        ConduitManager.init(object : HenInitListener {
            override fun onCallBack(isSuccess: Boolean, msg: String) {
                com.lornelix.common.util.LogUtil.logE("isSuccess=$isSuccess --- $msg")

            }
        })

    }


}

/*
 * Sends messages to V2RayVpnService as broadcasts on ACTION_SERVICE. The what code goes under
 * KEY_WHAT and text under KEY_CONTENT; the service reacts only to MSG_STATE_STOP.
 */
package com.example.x2_net.util

import android.content.Context
import android.content.Intent

object MessageUtil {
    const val ACTION_SERVICE = "com.example.x2_net.action.service"
    const val KEY_WHAT = "key"
    const val KEY_CONTENT = "content"
    const val MSG_STATE_STOP = 4

    /**
     * 以仅限本应用的广播把消息发给 V2RayVpnService
     */
    fun sendMsg2Service(context: Context, what: Int, content: String) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(
            Intent(ACTION_SERVICE).setPackage(context.packageName)
                .putExtra(KEY_WHAT, what).putExtra(KEY_CONTENT, content)
        )
    }
}

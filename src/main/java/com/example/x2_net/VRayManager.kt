/*
 * Controls a proxy VPN connection from one shared object. It imports node configuration, turns the
 * saved route mode into routing preferences, starts the service through V2RayServiceManager and
 * stops it by messaging the service. Route mode and the selected server live in the MAIN store,
 * while routing and per-app settings go to the SETTING store. start goes ahead only when MAIN
 * holds a non-blank SELECTED_SERVER, and it writes the routing preferences again just before
 * launching. isRunning and isLoading block repeated starts, and the single listener hears about
 * each start and stop.
 */
package com.example.x2_net

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.example.x2_net.dto.ERoutingMode
import com.example.x2_net.service.V2RayServiceManager
import com.example.x2_net.service.V2RayVpnService
import com.example.x2_net.util.AngConfigManager
import com.example.x2_net.util.MessageUtil
import com.example.x2_net.util.Utils
import com.tencent.mmkv.MMKV

object VRayManager {

    /**
     * 定义 MMKV 存储实例
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy {
        MMKV.mmkvWithID(
            "SETTING",
            MMKV.MULTI_PROCESS_MODE
        )
    }

    private const val TAG = "V2RayManager"

    /**
     * Only one listener is kept, so a later call to setStateListener replaces the earlier one.
     */
    private var stateListener: StateListener? = null

    /**节点启动时间*/
    private var startRunTime = 0L

    /**节点是否正在启动*/
    @Volatile
    private var isLoading = false

    /**节点是否启动*/
    @Volatile
    @get:Synchronized
    @set:Synchronized
    var isRunning = false



    /**
     * Stored in MAIN rather than in a field, so it survives restarts; defaults to ROUTE_MODE_AUTO
     * when the key is absent.
     */
    private var routeMode: Int // 记录路由模式
        get() {
            return mainStorage.decodeInt("custom_route_mode", ROUTE_MODE_AUTO)
        }
        set(value) = mainStorage.encode("custom_route_mode", value)

    const val ROUTE_MODE_AUTO = 0 // 智能路由
    const val ROUTE_MODE_GLOBAL = 1 // 全局路由

    /**
     * Only saves the value; routing preferences change at the next initMode call, which runs in
     * configNode and start.
     */
    fun switchRouteMode(mode: Int) {
        routeMode = mode // 更新路由模式
    }

    fun isRouteGlobal(): Boolean {
        // Only exactly 1 counts as global here, while initMode treats every value other than 0 as
        // global.
        return routeMode == ROUTE_MODE_GLOBAL
    }

    /**
     * 按路由模式写入路由和本地 DNS 设置
     */
    private fun initMode(){
        if (routeMode == ROUTE_MODE_AUTO) {
            settingsStorage.encode(
                "pref_routing_mode",
                ERoutingMode.BYPASS_LAN_MAINLAND.value
            )
            settingsStorage.encode("pref_local_dns_enabled", true)
        }else {
            settingsStorage.encode(
                "pref_routing_mode",
                ERoutingMode.GLOBAL_PROXY.value
            )
            settingsStorage.encode("pref_local_dns_enabled", true)
        }
    }

    fun setStateListener(listener: StateListener) {
        stateListener = listener
    }

    var appBlackEnable: Boolean
        get() {
            return settingsStorage.decodeBool("pref_per_app_proxy")
        }
        set(enable) {
            settingsStorage.encode("pref_per_app_proxy", enable)
        }

    var appBlackList: Set<String>
        get() {
            // MMKV returns null for an unset key, so an empty set stands in for that case.
            return settingsStorage.decodeStringSet("pref_per_app_proxy_set") ?: mutableSetOf()
        }
        set(apps) {
            settingsStorage.encode("pref_per_app_proxy_set", apps)
        }

    fun setDirectDomain(domain: String) {
        settingsStorage.encode("pref_v2ray_routing_direct", domain)
    }


    fun configNode(node: String) {
        // 初始化配置
        initMode()
        Log.d(TAG, "configNode() node:$node")
        // Tries the raw text first; a result of -1 or less triggers a second import of
        // Utils.decode(node). No result reaches the caller.
        val i = AngConfigManager.importBatchConfig(node, "", false, false)
        Log.d(TAG, "load config first num:$i")
        if (i <= -1) {
            val j: Int = AngConfigManager.importBatchConfig(Utils.decode(node), "", false, false)
            Log.d(TAG, "load config second num:$j")
            if (j > -1) {
                Log.d(TAG, "loadSuccess")
            }else{
                return
            }
        } else {
            Log.d(TAG, "loadSuccess first")
        }
    }

    /**
     * 设置名字
     */
    fun setAppName(name: String) {
        V2RayServiceManager.setAppName(name)
    }

    /**
     * 连接目标服务器
     */
    fun start(context: Context) {
        Log.d(TAG, "=============== start ==================")
        // A finished start blocks a new one before the in-progress flag is checked.
        if (isRunning){
            Log.d(TAG, "start() isSuccess return")
            return
        }
        if (isLoading){
            Log.e(TAG, "start() isLoading return")
            return
        }
        isLoading = true
        if (isLoadSuccess()) {
            initMode()
            V2RayServiceManager.startV2Ray(context)
            isLoading = false
            // The running state is set as soon as startV2Ray returns, not when the service reports
            // back.
            isRunning = true
            startRunTime = System.currentTimeMillis()
            stateListener?.onStart()
            return
        }
        isLoading = false
        Log.e(TAG, "start() load config failure")
    }

    /**
     * 断开当前连接的服务器
     */
    fun serviceStop(context: Context) {
        // The local state is cleared and the listener notified before the stop message goes to the
        // service.
        startRunTime = 0
        isRunning = false
        stateListener?.onStop()
        MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_STOP, "")
    }


    /**
     * 节点连接时间
     * @return Long 连接的时间（秒）
     */
    fun getStartRunTime(): Long {
        // 0 marks "not started" and is returned as is; otherwise, for a start 90500 ms ago this
        // gives 90.
        if (startRunTime == 0L) return startRunTime
        return (System.currentTimeMillis() - startRunTime) / 1000
    }

    /**
     * 是否已加载好配置
     */
    private fun isLoadSuccess(): Boolean {
        val guid = mainStorage.decodeString("SELECTED_SERVER")
        if (guid.isNullOrBlank()) return false
        return true
    }

    /**
     * v2ray 服务正在运行不
     */
    fun isServiceRunning(context: Context): Boolean {
        val serviceClass: Class<*> = V2RayVpnService::class.java
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name across every running service that ActivityManager reports.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) return true
        }
        return false
    }


    /**
     * Callbacks run on whichever thread calls start or serviceStop.
     */
    interface StateListener {
        fun onStart()

        fun onStop()
    }
}

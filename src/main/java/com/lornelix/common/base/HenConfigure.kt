/*
 * Holds the SDK's process-wide settings. preInit must run first, since it sets the Application,
 * app id and key, debug flag and storage. The lazy values read from the Application on first
 * access and are cached after that. initDone is written on HostManager's init thread and read by
 * callers, hence @Volatile.
 */
package com.lornelix.common.base

import android.app.Application
import com.lornelix.common.util.StorageSp
import com.lornelix.common.util.getVersionName
import com.meituan.android.walle.WalleChannelReader

object HenConfigure {
    /**
     * lateinit: reading app, appPackageName or any lazy value before preInit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Application
        private set
    var appId = ""
        private set
    var appKey = ""
        private set
    private var debug = false
    private lateinit var sdkStorage: IStorage

    /**
     * Set by HostManager once its init has completed.
     */
    @Volatile
    internal var initDone = false

    val appPackageName: String get() = app.packageName
    /**
     * Computed once on first read; a later preInit with another Application doesn't refresh them.
     */
    val versionName: String by lazy { app.getVersionName() }
    val userAgent: String by lazy { System.getProperty("http.agent") ?: "" }
    /**
     * Empty when no channel can be read.
     */
    val channelId: String by lazy { WalleChannelReader.getChannel(app) ?: "" }

    /**
     * Creates a StorageSp and calls its init; getSdkStorage throws until this has run.
     */
    fun preInit(app: Application, appId: String, appKey: String, isDebug: Boolean) {
        this.app = app
        this.appId = appId
        this.appKey = appKey
        debug = isDebug
        sdkStorage = StorageSp().also { it.init() }
    }

    fun isDebug(): Boolean = debug

    fun getSdkStorage(): IStorage = sdkStorage

    fun hasInit(): Boolean = initDone
}

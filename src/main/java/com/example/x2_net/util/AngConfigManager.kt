package com.example.x2_net.util

object AngConfigManager {
    fun importBatchConfig(servers: String?, subid: String, append: Boolean, selectSub: Boolean): Int = TODO()
}

/*
 * Chooses and builds the process-wide DNS resolver. The selected resolver id is persisted through
 * HttpStorage and looked up in a fixed list of HenDoh entries. It then becomes a DnsOverHttps
 * instance, a DnsTimeOut, or nothing. initDns must run once before getDns can return anything
 * other than Dns.SYSTEM, and setDohApi both saves a new id and rebuilds the resolver. The same id
 * also decides which TXT-record query URL is used for domain lookups.
 */
package com.lornelix.common.http

import android.os.Build
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.data.HenDoh
import com.lornelix.common.util.LogUtil
import java.io.File
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

internal object HttpConfigure {
    // 不要修改
    const val DOH_SYSTEM = "system"//系统默认
    const val DOH_CUSTOM = "custom"//系统增强
    const val DOH_TX = "tx"// 腾讯
    const val DOH_ALI = "ali"// 阿里

    /**
     * Null means callers fall back to Dns.SYSTEM; only setupDohDns assigns it.
     */
    private var mDns: Dns? = null
    fun initDns(): Dns {
        setupDohDns(mDohId)
        return mDns ?: Dns.SYSTEM
    }

    fun getDns(): Dns {
        return mDns ?: Dns.SYSTEM
    }

    private var mDohId: String
        get() = HttpStorage.defaultDoh
        set(value) {
            HttpStorage.defaultDoh = value
        }

    val DOH_LISTS = listOf(
        HenDoh(DOH_CUSTOM, "系统增强", DOH_CUSTOM),
        HenDoh(DOH_SYSTEM, "系统默认", ""),
        HenDoh(DOH_TX, "腾讯", "https://doh.pub/dns-query"),
        HenDoh(DOH_ALI, "阿里", "https://dns.alidns.com/dns-query"),
    )
    private val mDohList: List<HenDoh> get() = DOH_LISTS

    // One cache on "hDoh" for every resolver set up here.
    private val dohCache by lazy { Cache(File(HenConfigure.app.cacheDir, "hDoh"), 100 * 1024 * 1024) }

    /**
     * Unknown ids and entries with an empty url, such as the system one, leave mDns null. A
     * non-empty url must contain "http" and parse as an HttpUrl to get a DoH resolver. Otherwise a
     * DnsTimeOut is used, as for the custom entry, whose url is just "custom".
     */
    private fun setupDohDns(dohId: String) {
        val cusDns = getDoh(dohId)
        mDns = if (cusDns != null && cusDns.url.isNotEmpty()) {
            val url = cusDns.url.toHttpUrlOrNull()
            if (cusDns.url.contains("http") && url != null) {
                try {
                    // Answers cached from the previous endpoint are dropped before a new resolver
                    // starts sharing the same 100 MiB cache; a failure here is only logged.
                    dohCache.evictAll()
                } catch (e: Exception) {
                    LogUtil.logE("doh clean ${e.message}")
                }
                val okHttpClient = OkHttpClient.Builder().cache(dohCache).build()
                DnsOverHttps.Builder().client(okHttpClient)
                    .url(url)
                    .bootstrapDnsHosts(cusDns.dohHosts)
                    .build()
            } else DnsTimeOut()
        } else null
    }

    fun setDohApi(dohId: String) {
        mDohId = dohId
        setupDohDns(dohId)
    }

    private fun getDoh(dohId: String): HenDoh? =
        mDohList.firstOrNull { it.id == dohId }

    fun getCurrentDoh(): HenDoh? = getDoh(mDohId)

    fun getCurrentDohName(): String = getDoh(mDohId)?.name.orEmpty().ifEmpty { "系统" }


    //DNS 服务开关
    fun canDns(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /**
     * Devices older than Android O always count as DoH; on newer ones only the two fixed endpoint
     * ids do.
     */
    fun isDoh(): Boolean = !canDns() || listOf(DOH_TX, DOH_ALI).contains(mDohId)

    private val dohQuery = listOf(
        "https://doh.pub/dns-query?name=%s&type=TXT",
        "https://dns.alidns.com/resolve?name=%s&type=TXT"
    )

    fun dohTxtUrl(domain: String): String {
        // Ids without a fixed endpoint, such as system or custom, get one of the two templates at
        // random on each call.
        return when (mDohId) {
            DOH_TX -> String.format(dohQuery[0], domain)
            DOH_ALI -> String.format(dohQuery[1], domain)
            else -> String.format(dohQuery.random(), domain)
        }
    }

    fun randomDohTxtUrl(domain: String): String =
        String.format(dohQuery.shuffled().first(), domain)
}

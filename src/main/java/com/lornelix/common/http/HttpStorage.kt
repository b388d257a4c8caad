/*
 * Persists SDK network settings as typed properties over an IStorage, each read with a default.
 * These include the resolver id, the local and remote TXT domain lists, the line list, the last
 * choices and a day limit. The local list can be seeded from an encoded string. The remote list
 * and the day limit are refreshed from a config request.
 */
package com.lornelix.common.http

import android.util.Base64
import com.lornelix.common.NativeHenUtil
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDomainTxtItem
import com.lornelix.common.data.HenDomainTxtList
import com.lornelix.common.data.HenLineList
import com.lornelix.common.data.HenNullResult
import com.lornelix.common.util.LogUtil
import kotlin.reflect.typeOf
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object HttpStorage {
    /**
     * Resolved on first property access, so HenConfigure must already supply the SDK storage by
     * then.
     */
    private val storage: IStorage by lazy { HenConfigure.getSdkStorage() }

    //首次使用sdk
    var isFirst: Boolean
        get() = storage.get("mIsFirst", true)
        set(value) = storage.put("mIsFirst", value)

    // 接在本地配置域名列表
    var txtLocal: HenDomainTxtList
        get() = storage.get("mTxtLocal", HenDomainTxtList(), HenDomainTxtList::class)
        set(value) = storage.put("mTxtLocal", value)

    // 接在远端下载配置域名列表
    var txtRemote: HenDomainTxtList
        get() = storage.get("mTxtRemote", HenDomainTxtList(), HenDomainTxtList::class)
        set(value) = storage.put("mTxtRemote", value)

    var lastTxtDomain: String
        get() = storage.get("mLastTxtDomain", "")
        set(value) = storage.put("mLastTxtDomain", value)

    var lineList: HenLineList
        get() = storage.get("mLineList", HenLineList(), HenLineList::class)
        set(value) = storage.put("mLineList", value)

    var lastLineId: String
        get() = storage.get("mLastLineId", "")
        set(value) = storage.put("mLastLineId", value)

    var lastLogic: String
        get() = storage.get("mLastLogic", "")
        set(value) = storage.put("mLastLogic", value)

    var defaultLogic: String
        get() = storage.get("mDefaultLogic", "")
        set(value) = storage.put("mDefaultLogic", value)

    /**
     * The default matches HttpConfigure's custom resolver id and is used until setDohApi stores
     * another id.
     */
    var defaultDoh: String
        get() = storage.get("mDefaultDoh", HttpConfigure.DOH_CUSTOM)
        set(value) = storage.put("mDefaultDoh", value)

    var userMaxDays: Int
        get() = storage.get("mUserMaxDays", 7)
        set(value) = storage.put("mUserMaxDays", value)

    // 更新本地域名配置
    fun updateLocal(list: List<HenDomainTxtItem>) {
        txtLocal = HenDomainTxtList(list)
    }

    // 加载自定义域名初始化
    fun loadLocalJson(jsonUrls: String) {
        // Empty input keeps the stored local list.
        if (jsonUrls.isEmpty()) return
        try {
            // The string is decoded as Base64 without line wraps and passed through
            // NativeHenUtil.decode. The resulting bytes are read as UTF-8 JSON for a list of
            // HenDomainTxtItem.
            val data =
                NativeHenUtil.decode(Base64.decode(jsonUrls, Base64.NO_WRAP)).toString(Charsets.UTF_8)
            val list = Json.decodeFromString<List<HenDomainTxtItem>>(
                data
            )
            updateLocal(list)
        } catch (e: Exception) {
            // Any decoding or parsing failure is only logged and leaves txtLocal unchanged.
            LogUtil.logE("eLine ======>>>>>> loadLocalJson err ${e.message}")
        }

    }

    /**
     * 获取配置
     */
    fun loadConfig() {
        LogUtil.logE("config = init")
        HenRequestBuilder<HenNullResult<HenConfig>>(HenRequestBuilder.GET, CONFIG_URL, typeOf<HenNullResult<HenConfig>>())
            .result {
                // A failed result or missing data keeps the previously stored remote list and day
                // limit.
                if (it.isSuccess && it.data != null) {
                    txtRemote = HenDomainTxtList(it.data.txtDomains)
                    userMaxDays = it.data.userCreatedAtDays
                }
            }
            .catch { LogUtil.logE("config = $it") }
            .execute()
    }

    private const val CONFIG_URL = "https://api.config-service.example/cache/config.capi"
}

/*
 * Sends user-registration and event-log requests and updates local user and event storage from the
 * results. Each public call first checks that HenConfigure has initialised, then builds a
 * parameter map of user id, timestamp and app id. It signs that map with HenHttp.sHex, posts it as
 * JSON through HenRequestBuilder and reports the outcome to an optional HenHttpCallback. Events
 * that fail to send are stored through StorageManager and resent with the next event call.
 */
package com.lornelix.conduit

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenHttpCallback
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenNullResult
import com.lornelix.common.data.HenUser
import com.lornelix.common.http.HenHttp
import com.lornelix.common.http.HenRequestBuilder
import com.lornelix.common.http.HostManager
import com.lornelix.common.http.UserStorage
import com.lornelix.common.util.LogUtil
import com.lornelix.conduit.data.HenEventItem
import com.lornelix.conduit.util.StorageManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import kotlin.reflect.typeOf

object ConduitManager {
    private const val GUEST_URL = "https://api.vendor.example/logic/regGuest.api"
    private const val REG_URL = "https://api.vendor.example/logic/regUser.api"
    private const val EVENT_URL = "https://api.vendor.example/logic/eventLog.api"

    @JvmStatic
    fun init(initListener: HenInitListener? = null) {
        LogUtil.logE("init")
        // Calls made before HenConfigure reports init fail at once with an "init fail" exception
        // and send no request.
        HostManager.init(initListener)
    }

    @JvmStatic
    fun regGuest(userId: String, callback: HenHttpCallback? = null) {
        if (!HenConfigure.hasInit()) {
            callback?.onFail(Exception("init fail"))
            return
        }
        val time = System.currentTimeMillis()
        val params = mutableMapOf(
            "sdkUserId" to userId,
            "timestamp" to time.toString(),
            "appId" to HenConfigure.appId
        )
        // The sign entry is added after the other entries, so it is computed over them and does
        // not include itself.
        params["sign"] = HenHttp.sHex(params)
        HenRequestBuilder<HenNullResult<HenUser>>(HenRequestBuilder.POST, GUEST_URL, typeOf<HenNullResult<HenUser>>())
            .json(Json.encodeToString(params))
            .result {
                // onSuccess fires whenever a response arrives, even when isSuccess is false; the
                // user is only updated when it is true and data is non-null.
                if (it.isSuccess) {
                    it.data?.also { UserStorage.update(it) }
                }
                callback?.onSuccess()
            }.catch {
                LogUtil.logE("api = $it")
                callback?.onFail(it)
            }.execute()
    }

    @JvmStatic
    fun regUser(userId: String, callback: HenHttpCallback? = null) {
        if (!HenConfigure.hasInit()) {
            callback?.onFail(Exception("init fail"))
            return
        }
        val time = System.currentTimeMillis()
        val params = mutableMapOf(
            "sdkUserId" to userId,
            "timestamp" to time.toString(),
            "appId" to HenConfigure.appId
        )
        params["sign"] = HenHttp.sHex(params)
        // Same flow as regGuest; only the endpoint differs.
        HenRequestBuilder<HenNullResult<HenUser>>(HenRequestBuilder.POST, REG_URL, typeOf<HenNullResult<HenUser>>())
            .json(Json.encodeToString(params))
            .result {
                if (it.isSuccess) {
                    it.data?.also { UserStorage.update(it) }
                }
                callback?.onSuccess()
            }.catch {
                LogUtil.logE("api = $it")
                callback?.onFail(it)
            }.execute()
    }

    @JvmStatic
    fun event(userId: String, eventId: String, callback: HenHttpCallback? = null) {
        // @JvmStatic without @JvmOverloads gives Java no overloads for default arguments, so this
        // explicit overload serves Java callers that pass no extra values.
        event(userId, eventId, emptyMap<String, Any>(), callback)
    }

    @JvmStatic
    fun event(
        userId: String,
        eventId: String,
        extValue: Map<String, Any> = emptyMap<String, Any>(),
        callback: HenHttpCallback? = null
    ) {
        if (!HenConfigure.hasInit()) {
            callback?.onFail(Exception("init fail"))
            return
        }
        // Extra values are sent as a JSON object string, or as an empty string when the map is
        // empty.
        val ext = if (extValue.isNotEmpty()) JSONObject(extValue).toString() else ""
        val oldEvents = StorageManager.getEvents()
        // When nothing is stored and canReport is false, no request is sent, yet the caller still
        // gets onSuccess.
        if (oldEvents.isEmpty() && !UserStorage.canReport()) {
            LogUtil.logE("api = t inject")
            callback?.onSuccess()
            return
        }
        val time = System.currentTimeMillis()
        // Previously stored events are sent together with the new one
        val eventList = oldEvents.map { HenEventItem(it.id, it.ext) }
            .toMutableList()
            .apply { add(HenEventItem(eventId, ext)) }
        // Stored events go first and the new one last, so two stored events give a three-item
        // list.
        val eventJson = Json.encodeToString(eventList)
        val params = mutableMapOf(
            "sdkUserId" to userId,
            "timestamp" to time.toString(),
            "events" to eventJson,
            "appId" to HenConfigure.appId
        )
        params["sign"] = HenHttp.sHex(params)
        HenRequestBuilder<HenNullResult<Boolean>>(HenRequestBuilder.POST, EVENT_URL, typeOf<HenNullResult<Boolean>>())
            .json(Json.encodeToString(params))
            .headers(mapOf("X-USER" to "1"))
            .result {
                // Once the request succeeds, the stored events have been sent in this batch and
                // are cleared.
                StorageManager.clearEvent()
                callback?.onSuccess()
            }.catch {
                LogUtil.logE("api = $it")
                callback?.onFail(it)
                // Only the new event is saved, with the time taken before sending; the earlier
                // stored events are not cleared on failure.
                StorageManager.saveEvent(eventId, time, ext)
            }.execute()
    }
}

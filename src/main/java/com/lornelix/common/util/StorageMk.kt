/*
 * Implements IStorage on MMKV: init opens the store, and get and put map each value to an MMKV
 * call by its runtime type. init must run before any get or put, because the lateinit handle is
 * unset until then. String sets are stored as JSON text, and Parcelables go through MMKV's own
 * encoding.
 */
package com.lornelix.common.util

import android.os.Parcelable

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel

import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

import kotlin.reflect.KClass

class StorageMk : IStorage {

    private lateinit var mmkv : MMKV

    private val json by lazy {
        Json {
            // Lenient parsing accepts looser JSON text than strict mode when decoding stored sets.
            isLenient = true
            ignoreUnknownKeys = true
        }
    }

    override fun init() {
        MMKV.initialize(
            HenConfigure.app,
            if (HenConfigure.isDebug()) MMKVLogLevel.LevelDebug else MMKVLogLevel.LevelNone
        )
        mmkv = MMKV.mmkvWithID("mHenCommon")
    }

    override fun rename(newName: String) {
        mmkv = MMKV.mmkvWithID("mHen{$newName}")
    }


    override fun <T : Any> get(key: String, default: T, clazz: KClass<T>?): T {
        // The runtime type of default picks the decoder, so callers must pass a default of the
        // stored type; for example, get(key, 0L) reads a Long. Strings are decoded with a null
        // default so that a missing key can be told apart and only then replaced by default.
        return when (default) {
            is Boolean -> mmkv.decodeBool(key, default) as T
            is Int -> mmkv.decodeInt(key, default) as T
            is Long -> mmkv.decodeLong(key, default) as T
            is Float -> mmkv.decodeFloat(key, default) as T
            is String -> (mmkv.decodeString(key, null) ?: default) as T
            is Set<*> -> {
                // 字符串集合以 JSON 形式保存
                val setStringJson = mmkv.decodeString(key, null)
                if (setStringJson != null) {
                    try {
                        json.decodeFromString(SetSerializer(String.serializer()), setStringJson) as T
                    } catch (e: Exception) {
                        // Unparseable JSON falls back to default instead of throwing.
                        default as T
                    }
                } else {
                    default as T
                }
            }

            else -> {
                // Other types are read only when clazz names a Parcelable class; otherwise default
                // is returned unchanged.
                if (clazz != null && Parcelable::class.java.isAssignableFrom(clazz.java)) {
                    (mmkv.decodeParcelable(key, clazz.java as Class<Parcelable>) ?: default) as T
                } else {
                    default
                }
            }
        }
    }

    override fun <T> put(key: String, value: T) {
        when (value) {
            is Boolean -> mmkv.encode(key, value)
            is Int -> mmkv.encode(key, value)
            is Long -> mmkv.encode(key, value)
            is Float -> mmkv.encode(key, value)
            is String -> mmkv.encode(key, value)
            is Set<*> -> {
                // Non-String elements are dropped, so setOf("a", 1) is stored as ["a"].
                val setStringJson = json.encodeToString(
                    SetSerializer(String.serializer()),
                    value.filterIsInstance<String>().toSet(),
                )
                mmkv.encode(key, setStringJson)
            }

            is Parcelable -> mmkv.encode(key, value)
            else -> {
                throw IllegalArgumentException("Unsupported type: ${value!!::class}")
            }
        }
    }
}

/*
 * Persists typed key-value pairs in an app-private SharedPreferences file for the IStorage
 * interface. get and put choose a branch from the runtime type of the default or value. Booleans,
 * numbers, strings and string sets map to the matching preference calls, and any other value is
 * kept as a JSON string. init or rename must run first, since both methods use prefs.
 */
package com.lornelix.common.util

import android.content.Context
import android.content.SharedPreferences
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

internal class StorageSp : IStorage {
    private lateinit var prefs: SharedPreferences
    /**
     * Lenient parsing with unknown keys ignored lets stored JSON still decode after fields leave
     * the class.
     */
    private val json by lazy {
        Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
    }

    override fun init() {
        prefs = HenConfigure.app.getSharedPreferences("mHenCommon", Context.MODE_PRIVATE)
    }

    override fun rename(newName: String) {
        // Later get and put calls use this new file; entries in the previous file are left where
        // they were.
        prefs = HenConfigure.app.getSharedPreferences("mHen{$newName}", Context.MODE_PRIVATE)
    }

    override fun <T : Any> get(key: String, default: T, clazz: KClass<T>?): T {
        var result = default
        when (default) {
            is Boolean -> result = prefs.getBoolean(key, default) as T
            is Int -> result = prefs.getInt(key, default) as T
            is Long -> result = prefs.getLong(key, default) as T
            is Float -> result = prefs.getFloat(key, default) as T
            is String -> result = (prefs.getString(key, default) ?: default) as T
            is Set<*> -> result = prefs.getStringSet(key, default as Set<String>) as T
            // Other types are stored as JSON and only decoded for @Serializable classes
            else -> prefs.getString(key, null)
                ?.let { jsonString ->
                    clazz?.takeIf { it.annotations.any { ano -> ano is Serializable } }
                        ?.let {
                            kotlin.runCatching {
                                result = json.decodeFromString(it.serializer(), jsonString)
                            }.onFailure { it.printStackTrace() }
                        }

                }
        }
        return result
    }

    override fun <T> put(key: String, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            else -> {
                kotlin.runCatching {
                    // A null value throws here and is caught, so nothing is written for the key;
                    // the serializer comes from the value's runtime class.
                    val str = json.encodeToString(value!!.javaClass.kotlin.serializer(), value)
                    editor.putString(key, str)
                }.onFailure { it.printStackTrace() }
            }
        }
        // apply writes in the background and still runs when the JSON branch stored nothing.
        editor.apply()
    }
}

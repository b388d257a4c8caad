// Stand-in for MMKV, whose native library does not load on a JVM: each ID's values are kept in
// SharedPreferences of that name, taken from the current application at each use, so a new
// instance reads what an old one wrote, and an old one follows a new application (a new test).
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

class MMKV private constructor(private val mmapID: String) {

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2

        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String = initialize(context, MMKVLogLevel.LevelInfo)

        @JvmStatic
        fun initialize(context: Context, logLevel: MMKVLogLevel): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @JvmOverloads
        fun mmkvWithID(mmapID: String, mode: Int = SINGLE_PROCESS_MODE): MMKV {
            checkNotNull(context) { "You should Call MMKV.initialize() first." }
            return MMKV(mmapID)
        }
    }

    private val prefs: SharedPreferences
        get() = context!!.getSharedPreferences("mmkv.$mmapID", Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    /**
     * These return Unit, whereas MMKV's encode methods return a Boolean for whether the write
     * succeeded.
     */
    fun encode(key: String, value: Boolean) = edit { putBoolean(key, value) }
    fun encode(key: String, value: Int) = edit { putInt(key, value) }
    fun encode(key: String, value: Long) = edit { putLong(key, value) }
    fun encode(key: String, value: Float) = edit { putFloat(key, value) }
    fun encode(key: String, value: String?) = edit { putString(key, value) }
    fun encode(key: String, value: Set<String>?) = edit { putStringSet(key, value) }

    fun encode(key: String, value: Parcelable?) {
        if (value == null) return edit { remove(key) }
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            encode(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP))
        } finally {
            parcel.recycle()
        }
    }

    @JvmOverloads
    fun decodeBool(key: String, defaultValue: Boolean = false) = prefs.getBoolean(key, defaultValue)

    @JvmOverloads
    fun decodeInt(key: String, defaultValue: Int = 0) = prefs.getInt(key, defaultValue)

    @JvmOverloads
    fun decodeLong(key: String, defaultValue: Long = 0L) = prefs.getLong(key, defaultValue)

    @JvmOverloads
    fun decodeFloat(key: String, defaultValue: Float = 0f) = prefs.getFloat(key, defaultValue)

    @JvmOverloads
    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    @JvmOverloads
    fun decodeStringSet(key: String, defaultValue: Set<String>? = null): Set<String>? =
        prefs.getStringSet(key, defaultValue)

    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val bytes = Base64.decode(prefs.getString(key, null) ?: return null, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    fun removeValueForKey(key: String) = edit { remove(key) }

    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()
}

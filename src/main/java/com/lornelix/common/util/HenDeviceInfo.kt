/*
 * Builds and persists device identifiers in the SDK storage: a random uuid, a device id and the
 * device creation time, each saved on first read and reused afterwards. The device id and the
 * creation time share mDeviceCreatedAt, so whichever of deviceId and deviceCreatedAt is read first
 * sets it. The info string bundles hardware and system fields with androidId, uuid and gaid into
 * one Base64-encoded JSON object.
 */
package com.lornelix.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.Base64

import androidx.core.content.ContextCompat

import com.lornelix.common.base.HenConfigure

import java.util.UUID

import org.json.JSONObject

object HenDeviceInfo {

    private val storage by lazy { HenConfigure.getSdkStorage() }
    private var mDeviceId: String
        get() = storage.get("mDeviceId", "")
        set(value) = storage.put("mDeviceId", value)

    private var mUuid: String
        get() = storage.get("mUuid", "")
        set(value) = storage.put("mUuid", value)

    private var mDeviceCreatedAt: Long
        get() = storage.get("mDeviceCreatedAt", 0L)
        set(value) = storage.put("mDeviceCreatedAt", value)

    // 硬件码：设备信息 JSON 的 Base64 编码
    val info: String by lazy {
        // Computed once per process on first access, so screen size and orientation reflect that
        // moment and later rotations are not picked up.
        val info = mapOf(
            "brand" to Build.MANUFACTURER, // 品牌厂商
            "model" to Build.MODEL, // 手机型号
            "type" to "phone", // 设备类型
            "resolutionX" to Resources.getSystem().displayMetrics.widthPixels.toString(), // 水平分辨率
            "resolutionY" to Resources.getSystem().displayMetrics.heightPixels.toString(), // 垂直分辨率
            "orientation" to Resources.getSystem().configuration.orientation.toString(), // 屏幕方向
            "osName" to "android", // 系统名称
            "osVersion" to Build.VERSION.RELEASE, // 系统版本
            "osLevel" to Build.VERSION.SDK_INT.toString(), // 系统级别
            "abi" to Build.SUPPORTED_ABIS.joinToString(","), // 支持的cpu架构
            "androidId" to androidId, // 设备 ANDROID_ID
            "uuid" to uuid, // 本地保存的随机uuid
            "gaid" to gaid, // 谷歌Id
        )
        // NO_WRAP keeps the encoded text on a single line with no inserted newlines.
        Base64.encodeToString(JSONObject(info).toString().toByteArray(), Base64.NO_WRAP)
    }

    val gaid: String by lazy {
        ""
    }

    // 首次获取时生成随机 UUID 并保存，之后一直返回保存的值
    val uuid: String
        get() {
            val uuid = mUuid
            // A blank stored value, including one of only whitespace, is treated as missing and
            // replaced with a new UUID.
            if (uuid.isNotBlank()) return uuid
            val newId = UUID.randomUUID().toString()
            mUuid = newId
            return newId
        }

    // 读取系统的 ANDROID_ID，取不到时返回空串
    @get:SuppressLint("HardwareIds")
    val androidId: String
        get() {
            return Settings.Secure.getString(HenConfigure.app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }

    // 优先使用 ANDROID_ID，为空或以 0000 开头时改用随机字符串，并记录创建时间
    val deviceId: String
        get() {
            val devId = mDeviceId
            if (devId.isNotBlank()) return devId
            val id = androidId
            if (id.isBlank() || id.startsWith("0000")) {
                // 21 characters drawn from randomString's 62-character alphabet.
                val randomId = randomString(21)
                mDeviceCreatedAt = System.currentTimeMillis()
                mDeviceId = randomId
                return randomId
            }
            // Both branches overwrite mDeviceCreatedAt, replacing any time that deviceCreatedAt
            // stored before the id existed.
            mDeviceCreatedAt = System.currentTimeMillis()
            mDeviceId = id
            return id
        }

    val deviceCreatedAt: String
        get() {
            // Values of 0 or below count as unset, so on a fresh install the first read stores and
            // returns the current time.
            val createdAt = mDeviceCreatedAt
            if (createdAt > 0) {
                return createdAt.toString()
            }
            val now = System.currentTimeMillis()
            mDeviceCreatedAt = now
            return now.toString()
        }

    private fun isGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

}

/*
 * Generic response envelope; a missing code decodes as -1, so isSuccess is false.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * 接口返回的通用结构：code 为 0 表示成功
 */
@Serializable
data class HenNullResult<T>(val code: Int = -1, val msg: String = "", val data: T? = null) {
    val isSuccess: Boolean get() = code == 0
}

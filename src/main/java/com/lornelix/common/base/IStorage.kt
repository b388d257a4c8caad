/*
 * Key-value storage used by the SDK, returned by HenConfigure.getSdkStorage.
 */
package com.lornelix.common.base

import kotlin.reflect.KClass

interface IStorage {
    fun init()

    fun rename(newName: String)

    fun <T : Any> get(key: String, default: T, clazz: KClass<T>? = null): T

    fun <T> put(key: String, value: T)
}

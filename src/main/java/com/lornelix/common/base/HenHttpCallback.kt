/*
 * Callback for one SDK HTTP action: success without data, or failure with its error.
 */
package com.lornelix.common.base

interface HenHttpCallback {
    fun onSuccess()
    fun onFail(e: Throwable)
}

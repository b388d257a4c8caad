/*
 * Reports the result of SDK initialization with a success flag and a message.
 */
package com.lornelix.common.base

interface HenInitListener {
    fun onCallBack(isSuccess: Boolean, msg: String)
}

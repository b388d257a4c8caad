// Stand-in for the SDK's native crypto library, which is not in the first commit and can't be had:
// it hands the bytes back unchanged.
package com.lornelix.common

object NativeHenUtil {
    @JvmStatic
    fun m11(bytes: ByteArray): ByteArray? = bytes

    @JvmStatic
    fun decode(bytes: ByteArray): ByteArray = bytes
}

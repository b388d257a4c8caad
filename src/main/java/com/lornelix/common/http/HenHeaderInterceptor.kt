/*
 * Stamps every request with app, SDK and device identification headers taken from HenConfigure and
 * HenDeviceInfo. A marker header is swapped for user credentials from UserStorage.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.util.HenDeviceInfo
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

@PublishedApi
internal class HenHeaderInterceptor() : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends, so if the request already has a header with the same name, that
        // header is kept and the value added here is sent as a second one.
        val requestBuilder = chain.request().newBuilder()
                .also {
                    it.addHeader("User-Agent", HenConfigure.userAgent)
                    it.addHeader("appId", HenConfigure.appId)
                    it.addHeader("os", "android")
                    it.addHeader("appVersion", HenConfigure.versionName)
                    it.addHeader("sdkVersion", "0.1.2")
                    it.addHeader("package", HenConfigure.appPackageName)
                    it.addHeader("channelId", HenConfigure.channelId)
                    it.addHeader("st", "1")
                }
        // Only the exact pair X-USER: 1 opts in. The marker is removed so it never reaches the
        // server, and the token, user id and user creation time are added in its place. Requests
        // without the marker carry no user credentials.
        if (chain.request().headers.contains("X-USER" to "1")) {
            requestBuilder.removeHeader("X-USER")
            requestBuilder.addHeader("X-Token", UserStorage.token)
            requestBuilder.addHeader("userId", UserStorage.userId)
            requestBuilder.addHeader("userCreatedAt", UserStorage.userCreatedAt.toString())
        }
        requestBuilder.addHeader("deviceId", HenDeviceInfo.deviceId)
        requestBuilder.addHeader("deviceCreatedAt", HenDeviceInfo.deviceCreatedAt)
        requestBuilder.addHeader("deviceInfo", HenDeviceInfo.info)

        // The URL is rebuilt from its own builder with no changes, so the request keeps its
        // original address.
        return chain.proceed(
                requestBuilder
                        .url(chain.request().url.newBuilder().build())
                        .build()
        )
    }
}

/*
 * Extension helpers configure OkHttpClient builders, and each returns the same builder so they can
 * be chained. One adds the proxy choice plus header and signing interceptors. Another sets
 * two-second timeouts without retries, and a third installs an SSL socket factory backed by the
 * platform's default trust manager. A separate function applies the same default trust to
 * HttpsURLConnection.
 */
package com.lornelix.common.http

import android.app.Application
import com.lornelix.common.base.HenConfigure
import java.net.Proxy
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * A null proxy lets OkHttp consult the system proxy selector in debug builds, while other builds
 * always connect directly. The signer is added as a network interceptor, so it sees each request
 * after the header interceptor has already run.
 */
@Suppress("NOTHING_TO_INLINE","FunctionName")
inline fun OkHttpClient.Builder.addInterceptors(app: Application): OkHttpClient.Builder =
    proxy(if (HenConfigure.isDebug()) null else Proxy.NO_PROXY)
        .addInterceptor(HenHeaderInterceptor())
        .addNetworkInterceptor(
            HenSignInterceptor(
                arrayOf(
                    "appId",
                    "channelId",
                    "os",
                    "st",
                    "ts",
                    "userId",
                    "userCreatedAt"
                )
            )
        )

@Suppress("NOTHING_TO_INLINE","FunctionName")
inline fun OkHttpClient.Builder.addFastTimeOut(): OkHttpClient.Builder =
    connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)

@Suppress("NOTHING_TO_INLINE","FunctionName")
inline fun OkHttpClient.Builder.addIgnoreSSl(): OkHttpClient.Builder {
    val builder = this
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's installed trust anchors. first() throws
    // if no X509TrustManager is returned.
    tmf.init(null as KeyStore?)
    val xtm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf<TrustManager?>(xtm), SecureRandom())
    val factory = sslContext.socketFactory
    builder.sslSocketFactory(factory, xtm)
    return builder
}


/**
 * 使用系统默认证书校验
 */
@Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
fun trustAllCertificates() {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(null as KeyStore?)
    val trustManagers: Array<TrustManager> = tmf.trustManagers

    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, trustManagers, SecureRandom())

    // This changes the default for every HttpsURLConnection created afterwards in the process;
    // OkHttp clients are not affected.
    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
}

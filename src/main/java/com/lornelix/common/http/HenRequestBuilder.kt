/*
 * Collects the settings of one HTTP call through chained setters. execute then sends the call
 * asynchronously on the shared HenHttp client and decodes the body with kotlinx.serialization into
 * the type described by serializerType. Every outcome is delivered on the Android main thread:
 * onSuccess then onFinally on success, or onError then onFinally on any failure. The callback
 * fields are read only when the response arrives.
 */
package com.lornelix.common.http

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import kotlin.reflect.KType
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * desc: 基于 OkHttp 和 kotlinx.serialization 的网络请求封装
 */
class HenRequestBuilder<T> internal constructor(
    private val method: String,
    private val url: String,
    private val serializerType: KType
) {
    /**
     * Repeated setter calls replace these maps rather than merging them; the last map wins.
     */
    private var headers: Map<String, String>? = null
    private var params: Map<String, Any>? = null
    private var jsonBody: String? = null
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var onFinally: (() -> Unit)? = null

    /**
     * Lenient parsing and ignoreUnknownKeys let the server add fields or send loosely formatted
     * JSON without breaking decoding into T.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }

    fun headers(headers: Map<String, String>): HenRequestBuilder<T> = apply {
        this.headers = headers
    }

    fun params(params: Map<String, Any>): HenRequestBuilder<T> = apply {
        this.params = params
    }

    fun json(body: String): HenRequestBuilder<T> = apply {
        this.jsonBody = body
    }

    fun result(callback: (T) -> Unit): HenRequestBuilder<T> {
        onSuccess = callback
        return this
    }

    fun catch(callback: (Throwable) -> Unit): HenRequestBuilder<T> {
        onError = callback
        return this
    }

    fun finally(callback: () -> Unit): HenRequestBuilder<T> {
        onFinally = callback
        return this
    }


    fun execute() {
        val client = HenHttp.getClient()
        val request = buildRequest()

        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below start off
        // the main thread until postToMain hands work over.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                postToMain { handleError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-2xx status is turned into an exception so it takes the same error path
                    // as a network failure.
                    if (!response.isSuccessful) throw java.io.IOException("Unexpected code ${response.code}")
                    // string() reads the whole body and closes it. When a failure happens before
                    // or during this read, the catch closes the response instead.
                    val body = response.body.string()
                    val serializer = serializer(serializerType)
                    val result = json.decodeFromString(serializer, body)
                    postToMain {
                        // The cast is unchecked, so T must be the type that serializerType
                        // describes; otherwise a ClassCastException surfaces where the value is
                        // used.
                        onSuccess?.invoke(result as T)
                        onFinally?.invoke()
                    }
                } catch (e: Exception) {
                    response.close()
                    postToMain { handleError(e) }
                }
            }
        })
    }

    private fun postToMain(block: () -> Unit) {
        // Each post creates a Handler on the main looper, and the block runs on a later pass of
        // the main loop, never inline.
        Handler(Looper.getMainLooper()).post { block() }
    }

    private fun handleError(e: Throwable) {
        onError?.invoke(e)
        onFinally?.invoke()
    }

    private fun buildRequest(): Request {
        // Only GET puts params into the query string; POST sends them in the body.
        val urlFinal = if (method == GET) buildUrlWithParams() else url
        val builder = Request.Builder().url(urlFinal)
        headers?.forEach { (k, v) -> builder.addHeader(k, v) }

        // No other method sets a body, and Request.Builder defaults to GET.
        when (method.uppercase()) {
            POST -> {
                // A JSON body takes priority: once json() has been called, params are ignored for
                // POST.
                val body = if (jsonBody != null) {
                    jsonBody!!.toRequestBody("application/json; charset=utf-8".toMediaType())
                } else {
                    val formBuilder = FormBody.Builder()
                    params?.forEach { (k, v) -> formBuilder.add(k, v.toString()) }
                    formBuilder.build()
                }
                builder.post(body)
            }
        }
        return builder.build()
    }

    private fun buildUrlWithParams(): String {
        if (method == GET && !params.isNullOrEmpty()) {
            val query = params!!.entries.joinToString("&") { (k, v) ->
                val value = v.toString()
                "$k=${URLEncoder.encode(value, "UTF-8")}"
            }
            return if (url.contains("?")) "$url&$query" else "$url?$query"
        }
        return url
    }

    companion object {
        const val GET = "GET"
        const val POST = "POST"
    }
}

/*
 * Replays a file of UI calls against the app under Robolectric. Each non-blank line is split into
 * a method name and an optional JSON argument and sent through DartUi. The reply is printed,
 * followed by the calls that ui.uiCalls() reports.
 */
package com.net.x2

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start: Android (Robolectric) creates App and launches MainActivity, and the Dart
 * UI stand-in sends the calls of the file named by -Dcalls, one a line: the method, then its
 * argument as JSON (may be absent). Run: mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val ui = DartUi()
        val lines = File(System.getProperty("calls") ?: error("-Dcalls=FILE names the calls")).readLines()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            // A line without a space is all method and gets a null argument, because
            // substringAfter then returns its empty default.
            val method = line.substringBefore(' ')
            // The argument is JSON, so text needs quotes. For example, on "x" sends the String x,
            // 7 becomes Int 7, 3000000000 (beyond Int) becomes Double 3.0E9, and true becomes a
            // Boolean.
            val argument = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }
                ?.let { value(Json.parseToJsonElement(it)) }
            val reply = ui.call(method, argument)
            println(
                "> $line\n  " + when {
                    !reply.answered -> "no reply"
                    reply.error != null -> "error ${reply.error}"
                    else -> "reply ${reply.value}"
                }
            )
            ui.uiCalls().forEach { println("  to UI: ${it.first} ${it.second}") }
        }
    }

    // JSON to the values Flutter's codec hands over: String, Boolean, Int, Double, List, Map, null.
    private fun value(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content
        else element.booleanOrNull ?: element.intOrNull ?: element.content.toDouble()
        is JsonArray -> element.map { value(it) }
        is JsonObject -> element.mapValues { value(it.value) }
    }
}

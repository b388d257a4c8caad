/*
 * Lenient Base64 decoding for share links. Whitespace is removed and URL-safe characters are
 * mapped to the standard alphabet; any failure gives an empty string.
 */
package com.example.x2_net.util

import android.util.Base64

object Utils {
    /**
     * Base64 (标准或 URL 安全, 可省略补位) 解码为文本; 不是 Base64 时返回 ""
     */
    fun decode(text: String): String {
        val t = text.filterNot { it.isWhitespace() }
        // Only alphabet characters followed by trailing '=' pass, so text containing ':' or '@'
        // returns "" before decoding is attempted.
        if (!t.matches(Regex("[A-Za-z0-9+/_-]*=*"))) return ""
        return try {
            // '-' and '_' become '+' and '/' so that URL-safe input decodes with DEFAULT flags.
            String(Base64.decode(t.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            ""
        }
    }
}

package com.example.x2_net.util

object Utils {
    fun decode(text: String): String = TODO()
}

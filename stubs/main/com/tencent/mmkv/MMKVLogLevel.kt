// Stand-in for MMKV's log level (MMKV's native library does not load on a JVM).
package com.tencent.mmkv

enum class MMKVLogLevel { LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone }

package com.lornelix.common.http

import java.io.IOException

/**
 * desc : 连接异常
 */
class ConnectivityException : IOException("网络异常，请检查网络状态")

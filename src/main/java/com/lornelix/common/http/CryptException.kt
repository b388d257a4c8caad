package com.lornelix.common.http

import java.io.IOException

/**
 * 数据解密错误
 */
class CryptException : IOException("Crypt Exception")

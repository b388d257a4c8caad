/*
 * Signals a route failure as an IOException, with a default message that callers may replace.
 */
package com.lornelix.common.http

import java.io.IOException

class DomainCountException(msg:String = "线路异常"): IOException(msg)

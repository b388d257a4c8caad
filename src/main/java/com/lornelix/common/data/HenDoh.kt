package com.lornelix.common.data

import java.net.InetAddress

/**
 * dohHosts: the provider's bootstrap addresses; null lets the system resolve it.
 */
data class HenDoh(val id: String, val name: String, val url: String, val dohHosts: List<InetAddress>? = null)

/*
 * Serializable event records: a stored event with timestamp, a sent item, and a list wrapper; all
 * fields default to empty.
 */
package com.lornelix.conduit.data

import kotlinx.serialization.Serializable

@Serializable
data class HenEvent(val id: String = "", val timestamp: Long = 0L, val ext: String = "")

@Serializable
data class HenEventItem(val id: String = "", val ext: String = "")

@Serializable
data class HenEventList(val list: List<HenEvent> = emptyList())

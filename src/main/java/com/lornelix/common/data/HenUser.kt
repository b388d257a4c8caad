/*
 * Registered SDK user; defaults make an absent user decode to empty values.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenUser(val userId: String = "", val userCreatedAt: Long = 0L, val token: String = "")

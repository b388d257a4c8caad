/*
 * Remote SDK config; missing JSON keys default to no TXT domains and 7 days.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

@Serializable
data class HenConfig(val txtDomains: List<HenDomainTxtItem> = emptyList(), val userCreatedAtDays: Int = 7)

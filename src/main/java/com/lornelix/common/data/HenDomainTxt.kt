/*
 * Serializable TXT-domain and line lists used by HostManager and HttpStorage. Every field has a
 * default, so absent JSON keys decode to empty values.
 */
package com.lornelix.common.data

import kotlinx.serialization.Serializable

/**
 * 一个域名：它的 TXT 记录列出接口线路
 */
@Serializable
data class HenDomainTxtItem(val domain: String = "")

@Serializable
data class HenDomainTxtList(val list: List<HenDomainTxtItem> = emptyList())

/**
 * 接口线路：每条是一个 base url，也是它的 id
 */
@Serializable
data class HenLineList(val list: List<String> = emptyList())

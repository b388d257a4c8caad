/*
 * Routing modes stored as string codes in settings; V2RayVpnService compares BYPASS_LAN_MAINLAND's
 * code to add direct rules.
 */
package com.example.x2_net.dto

enum class ERoutingMode(val value: String) {
    GLOBAL_PROXY("0"),
    BYPASS_LAN_MAINLAND("1");
}

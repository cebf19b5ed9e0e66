/*
 * Pairing record with a required host, backend URL, frontend agent URL and token; the LAN, public,
 * workstation, account, update and PIN fields default to null.
 */
package com.melteno.pvops.agent

data class PairInfo(
    val host: String,
    val backendUrl: String,
    val frontendAgentUrl: String,
    val agentToken: String,
    val lanBackendUrl: String? = null,
    val lanFrontendAgentUrl: String? = null,
    val publicBackendUrl: String? = null,
    val workstationId: String? = null,
    val workstationName: String? = null,
    val accountTail: String? = null,
    // 更新枢纽地址。
    val updateHubUrl: String? = null,
    val pairPin: String? = null,
)

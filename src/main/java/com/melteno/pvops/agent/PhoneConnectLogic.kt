/*
 * Picks one reconnect step from the bound phone and the reachability flags.
 */
package com.melteno.pvops.agent

/** 重连决策：未被认出的手机先进圈子；可达则已在线；否则有手机号进圈子，无则旧地址直连。 */
object PhoneConnectLogic {
    enum class ReconnectAction {
        ALREADY_ONLINE,
        JOIN_BY_PHONE,
        LEGACY_HOST,
    }

    /**
     * @param phoneAccepted 车间 hub 是否已认出本手机。
     */
    fun nextAction(
        bindPhone: String,
        publicReachable: Boolean,
        lanReachable: Boolean,
        phoneAccepted: Boolean = true,
    ): ReconnectAction {
        // A phone that fails normalization, for example one with ten digits, counts as no phone.
        val hasPhone = PhoneBindLogic.normalize(bindPhone).isNotBlank()
        // This check runs before reachability, so even a reachable handset rejoins by phone. It
        // applies only when the caller passes false.
        if (hasPhone && !phoneAccepted) return ReconnectAction.JOIN_BY_PHONE
        if (publicReachable || lanReachable) return ReconnectAction.ALREADY_ONLINE
        if (hasPhone) return ReconnectAction.JOIN_BY_PHONE
        return ReconnectAction.LEGACY_HOST
    }
}

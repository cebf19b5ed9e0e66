package com.melteno.pvops.agent

/** 首次使用的绑定规则：没绑手机号先去连接页；首次引导何时弹、何时能确认。 */
object FirstBindPolicy {

    /** 本机还没有可用的绑定手机号（空或不是 11 位手机号），要先去连接页绑定。 */
    fun mustBindFirst(phone: String): Boolean = PhoneBindLogic.normalize(phone).isBlank()

    /** 首次引导：还没走完过引导，或手机号又丢了，就弹。 */
    fun shouldShow(done: Boolean, hasPhone: Boolean): Boolean = !done || !hasPhone

    /**
     * 引导里能否确认：输入须是有效手机号（[phone] 已规范化，无效时为空串）。
     * 已有绑定号时输入框预先填好，清空或改成无效号码后一样不能确认。
     */
    @Suppress("UNUSED_PARAMETER")
    fun canConfirm(hasPhone: Boolean, phone: String): Boolean = phone.isNotBlank()
}

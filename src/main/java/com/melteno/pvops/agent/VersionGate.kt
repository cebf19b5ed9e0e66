package com.melteno.pvops.agent

/**
 * 电脑端与手机端的版本对不对得上。
 * 电脑 /health 报出它要的最低手机版本（min_phone_version）和它自己的版本（patch_rev）；
 * 手机版本低于要求时给出一句提示（[message]），主界面弹一次。
 * 更新源标了强制更新（force）且要求电脑至少某版本（min_pc_version）时，只有已知电脑够新才强制，
 * 免得手机先升上去、和旧电脑反而对不上。
 */
object VersionGate {
    /** 当前的不匹配提示；对得上或还不知道时为空串。 */
    @Volatile
    var message: String = ""
        private set

    /** 最近一次 /health 报出的电脑版本，0 为未知。 */
    @Volatile
    private var pcVersion: Int = 0

    /** 记下一次 /health 的结果；不是本程序的回应（program 为 false）时什么也不改。 */
    fun note(inspect: WorkshopHealth.Inspect, localCode: Int) {
        if (!inspect.program) return
        if (inspect.pcVersion > 0) pcVersion = inspect.pcVersion
        val need = inspect.minPhoneVersion
        message = if (need > 0 && localCode in 1 until need) {
            "电脑端需要手机助手版本 $need 以上，这台手机是 $localCode。请检查更新，升级手机助手。"
        } else {
            ""
        }
    }

    /** 更新源的强制标记是否生效：不要求电脑版本时照办；要求时电脑版本须已知且够新。 */
    fun allowForce(force: Boolean, minPcVersion: Int): Boolean {
        if (!force) return false
        if (minPcVersion <= 0) return true
        val pc = pcVersion
        return pc > 0 && pc >= minPcVersion
    }
}

/*
 * Only PRIMARY resolves to the PRIMARY role and FILL material; every other constant maps to PEER
 * and REGULAR, and forFeature returns PEER for any id.
 */
package com.melteno.pvops.agent

/** 首页/工作台：只有主任务用实色材质，其余一律常规材质。 */
enum class HierarchyTone {
    /** 同级入口 */
    PEER,
    /** 唯一主任务 */
    PRIMARY,
    NEUTRAL,
    CONNECT, CACHE, TODO, PROGRESS, DISPATCH, REVIEW, TEMPLATE,
    TABLE, PDF, ASK, PPT, BANK, FORMAT, SETTINGS, WORKFLOW,
    ;

    fun role(): HierarchyTone = if (this == PRIMARY) PRIMARY else PEER

    fun material(): IosMaterial = when (this) {
        PRIMARY -> IosMaterial.FILL
        else -> IosMaterial.REGULAR
    }

    companion object {
        fun forFeature(id: String): HierarchyTone = PEER
    }
}

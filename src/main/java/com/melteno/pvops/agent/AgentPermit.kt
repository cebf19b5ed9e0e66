/*
 * Lists the approval modes as id, display name and user-facing note; known checks whether an id
 * matches one of them.
 */
package com.melteno.pvops.agent

// 权限模式档位：
//   allow = "全部允许"
//   key   = "关键步骤审批"（默认）
//   step  = "每一步都审批"
object AgentPermit {
    /**
     * Should match the id of an entry in MODES.
     */
    const val DEFAULT = "key"
    data class Mode(val id: String, val name: String, val note: String)
    // 每档附一句说明
    val MODES = listOf(
        Mode(
            "allow", "全部允许",
            "大多数事直接做，不来问你。删文件、盖掉已有的同名文件、上传到平台，还有你直接说去派单、发消息、改自动派单和自动审核开关时，还是先问。",
        ),
        Mode(
            "key", "关键步骤审批",
            "查数据、读文件、做新材料直接做。派单、审核、上传到平台、发消息、改自动开关，移动、改名、删除、盖掉你的文件，先问你。",
        ),
        Mode(
            "step", "每一步都审批",
            "每做一步都先问你，你点了同意才做。",
        ),
    )
    /**
     * Exact, case-sensitive match against the ids in MODES.
     */
    fun known(id: String) = MODES.any { it.id == id }
}

package com.melteno.pvops.agent

/** 玻璃材质档位：顶栏/底栏、常规卡片、主任务实色。 */
enum class IosMaterial {
    /** 顶栏与底栏 */
    CHROME,
    /** 常规卡片 */
    REGULAR,
    /** 主任务：实色填充 */
    FILL,
}

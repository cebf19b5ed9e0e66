package com.melteno.pvops.agent

/** 工具的执行模式。 */
enum class ToolRunMode { LOCAL, PC, HYBRID }

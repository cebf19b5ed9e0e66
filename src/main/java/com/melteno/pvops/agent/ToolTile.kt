package com.melteno.pvops.agent

/** Tool entry: id, labels, icon and the [ToolRunMode] it runs in. */
data class ToolTile(val id: String, val title: String, val subtitle: String, val icon: String, val mode: ToolRunMode)

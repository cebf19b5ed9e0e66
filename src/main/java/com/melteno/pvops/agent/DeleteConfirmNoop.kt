package com.melteno.pvops.agent

/** No-op callback for the delete confirmation. */
internal val DeleteConfirmNoop: () -> Unit = {}

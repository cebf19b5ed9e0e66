package com.melteno.pvops.agent

/** No-op callback for the withdraw confirmation. */
internal val WithdrawConfirmNoop: () -> Unit = {}

package com.melteno.pvops.agent

/** 改名对话框的空回调 */
internal object PromptRenameNoop : () -> Unit { override fun invoke() {} }

package com.melteno.pvops.agent

/** Deferred plain-text getter. */
internal class ReplyPlainText(private val plain: String) : () -> String { override fun invoke() = plain }

/*
 * When invoked, stores "上调" in the shared picked reference for the caller to read.
 */
package com.melteno.pvops.agent

import kotlin.jvm.internal.Ref

internal class OpenTargetUp(
    private val picked: Ref.ObjectRef<String?>,
) : () -> Unit {
    override fun invoke() { picked.element = "上调" }
}

/*
 * Wraps one tool option as a no-argument click that sends that option's key to a shared handler.
 */
package com.melteno.pvops.agent

internal class CurveToolChipClick(private val onClick: (String) -> Unit, private val item: CurveToolRow.Opt) : () -> Unit {
  override fun invoke() = onClick(item.key)
}

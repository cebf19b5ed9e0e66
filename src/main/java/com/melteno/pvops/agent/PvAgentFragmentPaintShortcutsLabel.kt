/*
 * Labels a pending attachment for display using just its name.
 */
package com.melteno.pvops.agent

internal object PvAgentFragmentPaintShortcutsLabel : (PvAgentFragment.PendingAtt) -> CharSequence { override fun invoke(att: PvAgentFragment.PendingAtt) = att.name }

/*
 * Maps a SheetItem to its label, for use as a lambda.
 */
package com.melteno.pvops.agent

internal object MissSheetItemLabel : (AnweiFillActivity.SheetItem) -> CharSequence {
    override fun invoke(it: AnweiFillActivity.SheetItem): CharSequence = it.label
}

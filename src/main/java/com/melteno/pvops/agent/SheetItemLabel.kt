/*
 * Maps a SheetItem to its label, for use as a lambda.
 */
package com.melteno.pvops.agent

internal object SheetItemLabel : (AnweiFillActivity.SheetItem) -> CharSequence {
    override fun invoke(it: AnweiFillActivity.SheetItem): CharSequence = it.label
}

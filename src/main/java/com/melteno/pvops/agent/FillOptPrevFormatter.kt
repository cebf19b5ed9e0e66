/*
 * Formats a FillOpt as one line of text and can be passed wherever a FillOpt-to-text function is
 * expected.
 */
package com.melteno.pvops.agent

/** 拼成 id:label:detail。 */
object FillOptPrevFormatter : (NativeFeatureActivity.FillOpt) -> CharSequence {
  override fun invoke(it: NativeFeatureActivity.FillOpt): CharSequence {
    return "${it.id}:${it.label}:${it.detail}"
  }
}

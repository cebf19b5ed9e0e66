/*
 * Produces exactly the same string as FillOptPrevFormatter, so both give equal text for one
 * FillOpt.
 */
package com.melteno.pvops.agent

/** 同上，拼成 id:label:detail。 */
object FillOptSignatureFormatter : (NativeFeatureActivity.FillOpt) -> CharSequence {
  override fun invoke(it: NativeFeatureActivity.FillOpt): CharSequence {
    return "${it.id}:${it.label}:${it.detail}"
  }
}

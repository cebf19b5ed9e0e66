/*
 * Adapts TemplateSheetUi.openNativeSample to a plain two-argument callback taking a URL and a file
 * name, supplying the activity and its scope.
 */
package com.melteno.pvops.agent

import androidx.lifecycle.lifecycleScope

/**
 * 在 Activity 的 lifecycleScope 中打开原生样表。
 */
class OpenTemplateUrlHandler(private val activity: NativeFeatureActivity) : (String, String) -> Unit {
  override fun invoke(url: String, fileName: String) {
    TemplateSheetUi.openNativeSample(
      activity,
      activity.lifecycleScope,
      url,
      fileName,
    )
  }
}

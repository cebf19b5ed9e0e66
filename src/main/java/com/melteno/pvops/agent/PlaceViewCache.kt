package com.melteno.pvops.agent

import android.view.View

/**
 * accessOrder is true, so reads also refresh recency and eviction drops the least recently used
 * view.
 */
class PlaceViewCache internal constructor(private val activity: SearchResultActivity) : LinkedHashMap<String, View>(8, 0.75F, true) {

  // Access-ordered cache holding at most 6 place views; evicted ids are reported to the loads tracker
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, View>?): Boolean {
    // Runs after insert, so the seventh entry evicts one and leaves six.
    if (size <= 6) return false
    eldest?.key?.let {
      activity.loads.placeGone(it)
    }
    return true
  }
}

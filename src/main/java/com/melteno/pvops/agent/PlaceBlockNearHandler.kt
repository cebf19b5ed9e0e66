/*
 * Mirrors one place id's nearby-lookup status into the load tracker. It keeps the value taken on
 * success, and repaints after each accepted update.
 */
package com.melteno.pvops.agent

import android.view.View
import kotlin.jvm.internal.Ref

internal class PlaceBlockNearHandler(private val mine: Ref.ObjectRef<View>, private val activity: SearchResultActivity, private val id: String) : (StationMapUi.Near) -> Unit {

  override fun invoke(near: StationMapUi.Near) {
    // Ignore updates from a view that has since been replaced for this id
    if ((mine.element == null) || (activity.placeViews[id] === mine.element)) {
      // An update also gets here while the view reference is still unset.
      activity.loads.placeState(id, when(near) {
          StationMapUi.Near.ASKING -> SearchLoads.State.LOADING
          StationMapUi.Near.GOT -> SearchLoads.State.DONE
          StationMapUi.Near.MISSED -> SearchLoads.State.FAILED
        })
      if (near == StationMapUi.Near.GOT) {
        // took may return null, and then nothing is remembered.
        activity.loads.took(id, SearchLoads.Part.PLACE)?.let {
          activity.rememberUsual(SearchLoads.Part.PLACE, it)
        }
      }
      activity.repaintChrome()
    }
  }
}

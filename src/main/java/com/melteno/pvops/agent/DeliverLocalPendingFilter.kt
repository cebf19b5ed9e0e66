package com.melteno.pvops.agent

import org.json.JSONObject

/** Same Predicate for the deliver-send path's pending placeholder. */
internal val DeliverLocalPendingFilter: (JSONObject) -> Boolean = { it.optString("id").startsWith("local-pending-") }

package com.melteno.pvops.agent

import org.json.JSONObject

/** Inline Lambda filter for the apply-path pending placeholder. */
internal val ApplyLocalPendingFilter: (JSONObject) -> Boolean = { it.optString("id").startsWith("local-pending-") }

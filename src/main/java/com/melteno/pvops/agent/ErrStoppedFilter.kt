package com.melteno.pvops.agent

import org.json.JSONObject

/** Inline Lambda filter — matches stopped-generation error entries. */
internal val ErrStoppedFilter: (JSONObject) -> Boolean = { it.optString("id").startsWith("err-stopped-") }

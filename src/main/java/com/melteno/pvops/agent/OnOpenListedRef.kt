package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the JSON object and both strings, in order, to onOpenListed on the receiver fragment.
 */
internal class OnOpenListedRef(private val receiver: PvAgentFragment) : (JSONObject, String, String) -> Unit { override fun invoke(p1: JSONObject, p2: String, p3: String) { receiver.onOpenListed(p1, p2, p3) } }

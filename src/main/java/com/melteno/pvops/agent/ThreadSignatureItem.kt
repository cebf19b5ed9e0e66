/*
 * Maps a thread item to its face text via PvAgentChatLogic.itemFace.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object ThreadSignatureItem : (JSONObject) -> CharSequence {
    override fun invoke(item: JSONObject): CharSequence = PvAgentChatLogic.itemFace(item)
}

/*
 * Regex replacement that keeps a match's trimmed first group, dropping it when empty or judged
 * code.
 */
package com.melteno.pvops.agent

object ThinkPartScrubber : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val body = m.groupValues[1].trim()
        if (body.isEmpty()) return ""
        // 内容判定为代码时整段清掉
        if (PvAgentChatLogic.tickIsCode(body)) return ""
        return body
    }
}

/*
 * Adjusts a server readiness snapshot with local state, dropping missing items the device already
 * satisfies. It also picks one snapshot among several for the dialog.
 */
package com.melteno.pvops.agent

import kotlin.comparisons.compareBy

/**
 * 把服务端可用性结果与本机状态（绑定号码、首页连接）合并，收敛到弹卡用的缺项。
 */
object UseReadySnapLogic {

    /**
     * @param homepageConnected 首页已连接时，「phone」「pc」缺项不再弹；
     *   号码已绑定（11 位）且已连接或服务端可达时，「phone_bind」缺项不再弹。
     */
    fun reconcile(
        snap: ApiClient.UseReadySnap,
        bindPhone: String,
        homepageConnected: Boolean,
    ): ApiClient.UseReadySnap {
        // The number counts as bound when its normalized form has exactly 11 characters.
        val bound = PhoneBindLogic.normalize(bindPhone).length == 11

        // Example: with homepageConnected true and an unbound number, phone and pc are dropped but
        // phone_bind stays. Unknown keys always stay.
        val filtered = snap.missing.filter { item ->
            when (item.key) {
                "phone", "pc" -> !homepageConnected
                "phone_bind" -> !(bound && (homepageConnected || snap.reachable))
                else -> true
            }
        }

        // ready is recomputed from the filtered list, so the server's ready flag is ignored.
        // reachable also becomes true when the homepage is connected.
        return snap.copy(
            ready = filtered.isEmpty(),
            missing = filtered,
            reachable = snap.reachable || homepageConnected,
        )
    }

    /**
     * 从多条 ready 里选弹卡：先取 ready 的，再取「phone_bind」缺项少的，最后取缺项总数少的。
     */
    fun pick(snaps: List<ApiClient.UseReadySnap>): ApiClient.UseReadySnap? {
        if (snaps.isEmpty()) return null
        // The order is lexicographic: ready snaps first, then the fewest phone_bind items, then
        // the fewest items in total. On ties minWith keeps the earliest snap.
        return snaps.minWith(
            compareBy<ApiClient.UseReadySnap>(
                { if (it.ready) 0 else 1 },
                { snap -> snap.missing.count { it.key == "phone_bind" } },
                { it.missing.size },
            )
        )
    }
}

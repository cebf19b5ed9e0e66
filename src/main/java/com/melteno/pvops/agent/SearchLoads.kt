package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Tracks the two background loads of a search card, its curves and its place
 * lookup, and builds the status line shown for them on the card.
 *
 *  • CURVES: curves once brought home are kept per node id and put back onto
 *    a card that arrives without them (adopt).
 *  • PLACE: keyed by the card's address and coordinates; a changed key asks
 *    again.
 */
class SearchLoads(private val clock: () -> Long = { System.currentTimeMillis() }) {

    /** A part of a node that loads on its own. */
    enum class Part(val label: String) {
        CURVES("曲线"),
        PLACE("定位"),
    }

    enum class State { LOADING, DONE, FAILED }

    private class Slot(var state: State, var since: Long, var key: String = "", var took: Int? = null)

    private var board: String? = null

    private val slots = HashMap<Pair<String, Part>, Slot>()

    /** id → the extra.curves last brought home. */
    private val kept = HashMap<String, JSONObject>()

    /** ids whose curves were fetched since the last refresh. */
    private val fetched = HashSet<String>()

    /** ids whose kept curves should be fetched again instead of trusted. */
    private val stale = HashSet<String>()

    /** How long each part usually takes, in seconds. */
    private val usual = HashMap<Part, Int>()

    private fun slot(id: String, part: Part): Slot? = slots[id to part]

    private fun put(id: String, part: Part, state: State, key: String = "") {
        slots[id to part] = Slot(state, clock(), key)
    }

    // Negative spans clamp to 0, and the rest truncates: 2500 ms gives 2.
    private fun seconds(ms: Long): Int = (ms / 1000).coerceAtLeast(0L).toInt()

    /** Whether the dashboard differs from the one seen last; remembers it. */
    fun changed(dashboard: JSONObject?): Boolean {
        // A null dashboard counts as an empty string. Because board starts null, the first call
        // always returns true.
        val current = dashboard?.toString().orEmpty()
        if (current == board) return false
        board = current
        return true
    }

    /**
     * Which parts of this card have to be fetched now. Uploaded cards and
     * cards without an id need nothing.
     */
    fun plan(card: JSONObject): Set<Part> {
        val id = card.optString("id")
        if (id.isBlank() || card.optString("source_kind") == "upload") return emptySet()
        // Adopting first lets kept curves count as present on a card that arrived without them.
        adopt(card)
        val wanted = LinkedHashSet<Part>()
        if (slot(id, Part.CURVES) == null) {
            // A stale id is fetched again even when the card carries curves.
            if (hasCurves(card) && id !in stale) {
                put(id, Part.CURVES, State.DONE)
            } else {
                // Cleared once the fetch is planned, so later plans do not ask again.
                stale.remove(id)
                put(id, Part.CURVES, State.LOADING)
                wanted += Part.CURVES
            }
        }
        val key = placeKey(card)
        if (key.isNotBlank()) {
            val slot = slot(id, Part.PLACE)
            // With an unchanged key, a FAILED place stays FAILED until retry() removes its slot.
            if (slot == null || slot.key != key) {
                put(id, Part.PLACE, State.LOADING, key)
                wanted += Part.PLACE
            }
        }
        return wanted
    }

    /**
     * Keeps curves a card arrives with, or puts the kept curves back onto a
     * card that lacks them. Returns whether the card was changed.
     */
    fun adopt(card: JSONObject): Boolean {
        val id = card.optString("id")
        if (id.isBlank()) return false
        val arrived = card.optJSONObject("extra")
            ?.optJSONObject("curves")
            ?.takeIf { grainOrder(it).isNotEmpty() }
        val old = kept[id]
        // Card curves are only taken when nothing is kept or no fetch has landed since the last
        // refresh, so a card built earlier cannot replace freshly fetched curves. The identity
        // check skips the kept object coming back on its own card.
        if (arrived != null && arrived !== old && (old == null || id !in fetched)) {
            // Curves the card brings are newer than the stale kept ones, so no refetch is needed.
            if (old != null) stale.remove(id)
            kept[id] = arrived
            return false
        }
        // Reached when the card has no usable curves, or has curves other than those fetched since
        // the refresh. The kept ones are written into the card.
        if (old != null && arrived !== old) {
            val extra = card.optJSONObject("extra") ?: JSONObject()
            extra.put("curves", old)
            card.put("extra", extra)
            return true
        }
        return false
    }

    /** A fetch of this node's curves has started. */
    fun curvesStarted(id: String) {
        if (id.isNotBlank()) put(id, Part.CURVES, State.LOADING)
    }

    /**
     * What the fetch came back with (null = the fetch failed). Returns whether
     * fresh curves arrived.
     */
    fun curvesArrived(id: String, pack: JSONObject?): Boolean {
        if (id.isBlank()) return false
        val fresh = pack?.takeIf { grainOrder(it).isNotEmpty() }
        // The wait is read before the slot is replaced below.
        val took = if (fresh != null) slot(id, Part.CURVES)?.takeIf { it.state == State.LOADING }
            ?.let { seconds(clock() - it.since) } else null
        if (fresh != null) {
            kept[id] = fresh
            fetched.add(id)
            stale.remove(id)
        }
        // Kept curves from an earlier fetch still count as done.
        put(id, Part.CURVES, if (id in kept) State.DONE else State.FAILED)
        // Set after put(), which makes a fresh slot without a duration. took stays null unless
        // fresh curves replaced a LOADING slot.
        slot(id, Part.CURVES)?.took = took
        return fresh != null
    }

    /**
     * Moves the place lookup of a planned node to [state]. Only a change from
     * LOADING to DONE records how long it took.
     */
    fun placeState(id: String, state: State) {
        // Only ids already planned by plan() are moved.
        val slot = slot(id, Part.PLACE) ?: return
        // Repeating a state keeps its start time and duration.
        if (slot.state == state) return
        if (state == State.LOADING) {
            slot.since = clock(); slot.took = null
        } else if (state == State.DONE && slot.state == State.LOADING) {
            slot.took = seconds(clock() - slot.since)
        }
        slot.state = state
    }

    /** Drops the place lookup of this node. */
    fun placeGone(id: String) {
        slots.remove(id to Part.PLACE)
    }

    fun state(id: String, part: Part): State? = slot(id, part)?.state

    /** How long the part took, once it is done. */
    fun took(id: String, part: Part): Int? = slot(id, part)?.took

    fun usual(part: Part, seconds: Int) {
        // Zero or negative durations are ignored and the previous value is kept.
        if (seconds > 0) usual[part] = seconds
    }

    /**
     * Clears every FAILED part of this node so it is planned again. Returns
     * whether anything sat FAILED.
     */
    fun retry(id: String): Boolean {
        var any = false
        Part.values().forEach { part ->
            if (slot(id, part)?.state == State.FAILED) {
                slots.remove(id to part)
                any = true
            }
        }
        return any
    }

    /**
     * The area was asked again: kept curves not currently loading become
     * stale, failed parts and finished curves are planned anew.
     */
    fun refresh() {
        fetched.clear()
        // Curves whose fetch is still running are not marked stale, since that fetch will bring
        // fresh ones.
        stale += kept.keys.filter { slot(it, Part.CURVES)?.state != State.LOADING }
        // DONE place slots survive, so an unchanged place key is not looked up again. FAILED slots
        // of either part are planned anew.
        slots.entries.removeAll {
            it.value.state == State.FAILED || (it.key.second == Part.CURVES && it.value.state == State.DONE)
        }
        // The next changed() call reports a change even for the same dashboard.
        board = null
    }

    /** Drops everything but the usual durations. */
    fun forget() {
        slots.clear(); kept.clear(); fetched.clear(); stale.clear()
        board = null
    }

    /** One node's status line; `busy` while searching or loading, `failed` when a part missed. */
    data class Line(val text: String, val busy: Boolean, val failed: Boolean)

    /**
     * @param searching the search is still running for this node.
     * @param etaLeft seconds left on the countdown.
     */
    fun line(id: String, searching: Boolean, etaLeft: Int): Line {
        val own = Part.values().mapNotNull { part -> slot(id, part)?.let { part to it } }
        val loading = own.filter { it.second.state == State.LOADING }
        val failed = own.filter { it.second.state == State.FAILED }
        val busy = searching || loading.isNotEmpty()
        val parts = ArrayList<String>()
        if (searching) {
            parts += if (loading.isEmpty()) SearchBoardCopy.countdownLine(etaLeft) else SEARCHING
        }
        if (loading.isNotEmpty()) {
            val now = clock()
            // The oldest start is shown: parts started 10 s and 3 s ago give "10 秒".
            val since = loading.minOf { it.second.since }
            val elapsed = seconds(now - since)
            // The usual duration is only shown once the search has finished.
            val promise = if (searching) 0 else loading.maxOf { usual[it.first] ?: 0 }
            val verb = "加载中"
            val took = if (promise > 0) "（约 $promise 秒）" else ""
            parts += "${loading.joinToString("、") { it.first.label }}$verb $elapsed 秒$took"
        }
        if (failed.isNotEmpty()) {
            // The retry hint only shows while nothing is running.
            parts += "${failed.joinToString("、") { it.first.label }}$MISSED${if (!busy) RETRY else ""}"
        }
        return Line(parts.joinToString(" · "), busy, failed.isNotEmpty())
    }

    companion object {
        const val KEPT_OLD = "曲线这一下没取到，先看原来这一份"
        const val MISSED = "没取到"
        const val RETRY = " · 点这里重取"
        const val SEARCHING = "检索中"

        /** The curve heading's text for the given curves state. */
        fun curvesHint(state: State?): String = when (state) {
            State.LOADING -> "正在加载发电曲线与标杆…"
            State.FAILED -> "发电曲线这一下没取到"
            else -> "发电曲线与标杆"
        }

        /** The grains of these curves that have points, in their given order (day, month, year by default). */
        fun grainOrder(curves: JSONObject): List<String> {
            val grains = curves.optJSONObject("grains") ?: return emptyList()
            // Blank names are dropped, and an empty result falls back to day, month, year. For
            // example, ["year", ""] with points only under year gives ["year"].
            val ordered = curves.optJSONArray("grain_order")?.let { array ->
                (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
            }?.ifEmpty { null } ?: listOf("day", "month", "year")
            return ordered.filter { grain ->
                grains.optJSONObject(grain)?.optJSONArray("points")?.length()?.let { it > 0 } == true
            }
        }

        /** Whether the card's extra.curves has a grain with points. */
        fun hasCurves(card: JSONObject): Boolean =
            card.optJSONObject("extra")?.optJSONObject("curves")
                ?.let { grainOrder(it).isNotEmpty() } == true

        /**
         * What a card's place is looked up by: id, coordinates and address.
         * Blank when the card has neither an address nor both coordinates.
         */
        fun placeKey(card: JSONObject): String {
            val id = card.optString("id")
            if (id.isBlank()) return ""
            val extra = card.optJSONObject("extra") ?: JSONObject()
            val map = extra.optJSONObject("map") ?: JSONObject()
            val name = map.optString("address").ifBlank { card.optString("address") }
            val lat = first(map, extra, "lat")
            val lng = first(map, extra, "lng")
            // An address alone is enough, but coordinates count only as a pair.
            if (name.isBlank() && (lat == null || lng == null)) return ""
            // Id "a", lat 1.5, no lng and address "X" give "a|1.5||X".
            return "$id|${lat ?: ""}|${lng ?: ""}|$name"
        }

        /**
         * Values in map win over the same key in extra.
         */
        private fun first(a: JSONObject, b: JSONObject, key: String): Double? = when {
            a.has(key) && !a.isNull(key) -> a.optDouble(key)
            b.has(key) && !b.isNull(key) -> b.optDouble(key)
            else -> null
        }
    }
}

/*
 * Turns a free-text reply into per-household groups of known key/value fields, and formats
 * households, tables and replies as plain text. split reads the reply line by line. Lines that
 * field recognizes are collected into blocks, and every other line ends the current block and
 * stays in the body. flush cuts a block holding several households with expand, then take files
 * each piece into a bucket keyed by household, and house builds each bucket's title, mark and
 * field order. rows pairs fields two per display row, using the width estimate in wholeByRule.
 */
package com.melteno.pvops.agent

object ReplyGrid {

    /** 一行几个字格：14 ─ 半格=1（每个汉字/中标点/全角算 2），任一半边超过 7 字即占整行。 */
    private const val HALF_UNITS = 14

    data class Field(val k: String, val v: String)

    data class House(val title: String, val mark: String, val fields: List<Field>)

    data class Table(val headers: List<String>, val rows: List<List<String>>)

    /** 能被识别为字段的键。 */
    private val labels = listOf(
        "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
    )

    /**
     * Tried in order by house; the first key with a non-blank value supplies the title.
     */
    private val heads = listOf("", "", "", "")
    /**
     * Tried in order for the mark, skipping whichever key already supplied the title.
     */
    private val ids = listOf("", "", "", "")

    /** 恒独占一行的键。 */
    private val wholeRow = setOf(
        "", "", "", "",
        "", "", "",
    )

    val headingMark: Regex = Regex("")
    val boldMark: Regex = Regex("")
    val codeMark: Regex = Regex("")

    private val blankLines = Regex("")

    /**
     * 把回复拆成余下的正文和按出现顺序排列的各户。
     * 没有拆出任何一户时原样返回正文。
     */
    fun split(text: String): Pair<String, List<House>> {
        val normal: ArrayList<String> = ArrayList()
        val order: ArrayList<String> = ArrayList()
        /**
         * Insertion-ordered, and order records first creation, so households come out in
         * first-seen order.
         */
        val bins: LinkedHashMap<String, ArrayList<Field>> = LinkedHashMap()
        /**
         * Household key of the most recently filed block, so a block with no identifier of its own
         * joins the previous household.
         */
        var last = ""
        /**
         * Gives keys such as anon-0 and anon-1 to blocks that carry no identifier at all.
         */
        var anon = 0
        var block: ArrayList<Field> = ArrayList()
        val pubKeys = setOf("", "", "", "", "", "")

        fun bucket(k: String): ArrayList<Field> = bins[k] ?: ArrayList<Field>().also { bins[k] = it; order.add(k) }

        fun take(controlRow: Boolean) {
            if (block.isEmpty()) return
            // Keeps only the digits of the first digit-bearing value of that key, so "A-12 3"
            // becomes "123".
            val cg = block.firstOrNull { it.k == "" && it.v.any { c -> c.isDigit() } }
              ?.v?.filter { it.isDigit() } ?: ""
            val n = block.firstOrNull { it.k == "" && it.v.isNotBlank() }?.v?.trim() ?: ""
            if (cg.isBlank()) {
                val outsideMeta = block.any {
                    it.k in pubKeys && !(it.k == "" && !it.v.any { c -> c.isDigit() })
                }
                // A block with no digit identifier and no key from pubKeys, arriving before any
                // household, goes back to the body as "key value" lines.
                if (!outsideMeta && last.isBlank()) {
                    for (f in block) normal.add("${f.k} ${f.v}")
                    block = ArrayList()
                    return
                }
            }
            // Priority is the digits, then the name for a piece split out by expand, then the
            // previous household, then the name, and lastly an anonymous key.
            val house = when {
                cg.isNotBlank() -> cg
                controlRow && n.isNotBlank() -> "$n"
                last.isNotBlank() -> last
                n.isNotBlank() -> "$n"
                else -> "anon-${anon++}"
            }
            // Every branch resolves to the same value as house, so last always records the
            // household just filled.
            val k = if (cg.isNotBlank()) cg else if (controlRow) house else if (last.isNotBlank()) last else house
            last = k
            val b = bucket(house)
            for (f in block) {
                // An exact repeat of key and value is dropped. A new value for an existing key is
                // kept alongside the old one.
                if (b.none { it.k == f.k && it.v == f.v }) b.add(f)
            }
            block = ArrayList()
        }

        fun flush() {
            if (block.isEmpty()) return
            val subs = expand(block)
            // A single piece keeps take's link to the previous household. Several pieces use
            // take(true) so that each name can open its own household.
            if (subs.size <= 1) {
                take(false)
            } else {
                for (sb in subs) {
                    block = ArrayList(sb)
                    take(true)
                }
            }
        }

        /**
         * Blank lines are skipped, so they never end a block.
         */
        for (raw in text.replace("\r\n", "\n").split('\n')) {
            val ln = raw.trim()
            if (ln.isEmpty()) continue
            val f = field(ln)
            if (f == null) {
                flush()
                normal.add(ln)
                continue
            }
            val prev = block.lastOrNull()
            // A key that repeats after a different key starts a new block, so keys A, B, A give
            // blocks [A, B] and [A]. Consecutive A, A stay together.
            if (prev != null && prev.k != f.k && block.any { it.k == f.k }) flush()
            block.add(f)
        }
        flush()

        val houses = order.mapNotNull { bins[it] }.map { house(it) }
        /**
         * With no household found, the original text is returned untouched, CRLF included.
         */
        return if (houses.isEmpty()) text to emptyList() else normal.joinToString("\n") to houses
    }

    /** 一户的纯文本：标题行，再每个非空字段一行。 */
    fun plain(house: House): String {
        val head = house.title + (if (house.mark.isNotBlank()) "${house.mark}" else "")
        return (listOf(head) + house.fields.filter { it.v.isNotEmpty() }.map { "${it.k}${PosterPlan.oneLine(it.v)}" })
            .joinToString("\n")
    }

    /** 表 = 表头行 + 内容行（制表符上格式化，单元格折一行）。 */
    fun tsv(table: Table): String {
        val lines = ArrayList<String>()
        lines.add(table.headers.joinToString("\t") { PosterPlan.oneLine(it) })
        // Each row is cut or padded to the header count. Missing cells reach oneLine as null.
        lines.addAll(table.rows.map { r -> table.headers.indices.joinToString("\t") { i -> PosterPlan.oneLine(r.getOrNull(i)) } })
        return lines.joinToString("\n")
    }

    /** 把预览文本按行、按 " | " 拆成表格，首行作表头，短行补空格。 */
    fun tableOfPreview(preview: String): Table {
        if (preview.isBlank()) return Table(emptyList(), emptyList())
        val rows = preview.replace("\r\n", "\n").split('\n').map { it.split(" | ") }
        val width = rows.maxOf { it.size }.coerceAtLeast(1)
        // Short rows are padded with empty cells, so "a | b" then "c" gives header [a, b] and row
        // [c, ""].
        val grid = rows.map { r -> List(width) { if (it <= r.lastIndex) r[it] else "" } }
        return Table(grid.first(), grid.drop(1))
    }

    /**
     * Drops the first headingMark match on each line and keeps only the captured groups of
     * boldMark and codeMark. It then trims line ends, collapses blankLines matches into one empty
     * line and trims the result.
     */
    fun plainReply(text: String): String {
        val stripped = text.replace("\r\n", "\n").split('\n').map { line ->
            var s = headingMark.replaceFirst(line, "")
            s = boldMark.replace(s, "$1$2")
            s = codeMark.replace(s, "$1")
            s.trimEnd()
        }
        return blankLines.replace(stripped.joinToString("\n"), "\n\n").trim()
    }

    /** 把字段两两并成一行；需整行显示的字段单独成行。 */
    fun rows(
        fields: List<Field>,
        tooWide: (Field) -> Boolean = { false },
    ): List<List<Field>> {
        fun whole(f: Field) = wholeByRule(f) || tooWide(f)
        val rows: ArrayList<List<Field>> = ArrayList()
        var i = 0
        // Pairs greedily: with W whole, fields A, W, B, C give [A], [W], [B, C].
        while (i < fields.size) {
            val a = fields[i]; val b = fields.getOrNull(i + 1)
            if (!whole(a) && b != null && !whole(b)) {
                rows.add(listOf(a, b))
                i += 2
            } else {
                rows.add(listOf(a))
                i += 1
            }
        }
        return rows
    }

    /** 该键是否恒独占一行。 */
    fun alwaysWhole(label: String): Boolean = label in wholeRow

    // ──────── 内部拆分 ────────

    /** 键恒独占一行，或值按半格计超出一行的一半时整行显示。 */
    private fun wholeByRule(field: Field): Boolean {
        if (field.k in wholeRow) return true
        // Characters above 0xFF count twice, so seven CJK characters make 14 units and fit, while
        // eight make 16 and take the whole row.
        val wide = field.v.count { it.code > 0xFF }
        return field.v.length + wide > HALF_UNITS
    }

    private fun field(line: String): Field? {
        // The separator is a full-width colon at index 2 or later, else an ASCII colon at index 2
        // or later, else a space at index 2 to 10. The key must then be in labels and the value
        // non-empty.
        val i = line.indexOf('：').takeIf { it >= 2 }
            ?: (line.indexOf(':').takeIf { it >= 2 } ?: line.indexOf(' ').takeIf { it in 2..10 })
            ?: return null
        val k = line.substring(0, i).trim()
        val v = line.substring(i + 1).trim()
        return if (k in labels && v.isNotEmpty()) Field(k, v) else null
    }

    /** 同一块里出现多户时，按各键的重复次数把块拆成几份。 */
    private fun expand(block: List<Field>): List<List<Field>> {
        val gNums = block
            .filter { it.k == "" && it.v.any { c -> c.isDigit() } }
            .map { it.v }.distinct()
        val gNames = block
            .filter { it.k == "" && it.v.isNotBlank() }
            .map { it.v.trim() }.distinct()
        val keyCount = block.groupingBy { it.k }.eachCount()
        // The largest number of times any key repeats sets how many pieces the block is cut into.
        val emb = keyCount.maxOfOrNull { it.value } ?: 1
        // The block is split only when it holds several distinct digit-bearing identifiers, or
        // several distinct names and no digit-bearing ones.
        val start = gNums.size > 1 || (gNames.size > 1 && gNums.isEmpty())
        if (!start) return listOf(block)

        val computedOnly = setOf("", "", "", "", "", "", "")
        val fanOnly = setOf("", "", "")
        val seen = HashMap<String, Int>()
        val subs = Array(emb) { ArrayList<Field>() }
        for (f in block) {
            val occ = keyCount[f.k] ?: 1
            val s = seen[f.k] ?: 0
            seen[f.k] = s + 1
            // A single fanOnly field is copied into every piece, and a single computedOnly field
            // goes only to the first. Otherwise the nth occurrence of a key goes to piece n, so A,
            // B, A, B, F give [A, B, F] and [A, B, F].
            when {
                occ == 1 && f.k in fanOnly -> {
                    for (i in 0 until emb) subs[i].add(f)
                }
                occ == emb -> subs[s.coerceAtMost(emb - 1)].add(f)
                occ == 1 && f.k in computedOnly -> {
                    if (s == 0) subs[0].add(f)
                }
                s < emb -> subs[s].add(f)
            }
        }
        // Pieces left empty are dropped.
        return subs.filter { it.isNotEmpty() }
    }

    /** 由一块字段生成一户：标题、标记和其余字段。 */
    private fun house(block: List<Field>): House {
        // For duplicate keys the last value wins.
        val m = block.associate { it.k to it.v }
        val hidKey = heads.firstOrNull { !m[it].isNullOrBlank() } ?: ""
        val hid = m[hidKey].orEmpty().takeIf { it.isNotBlank() } ?: ""
        val gKey = ids.firstOrNull { it != hidKey && !m[it].isNullOrBlank() } ?: ""
        // The distinct values of one key and the mark-key value are joined with no separator.
        val tail = (block.filter { it.k == "" && it.v.isNotBlank() }.map { it.v }.distinct() +
                listOf(m[gKey].orEmpty())).filter { it.isNotBlank() }.joinToString("")
        val rest = parkPay(block.filter { it.k != "" && it.k != hidKey && it.v.isNotBlank() })
        return House(hid, tail, rest)
    }

    /** 把这两类键的字段挪到「用户屋顶收益」之后，没有时挪到另一指定键之后，否则放末尾；其余次序不变。 */
    private fun parkPay(f: List<Field>): List<Field> {
        val pay = f.filter { it.k == "" || it.k == "" }
        if (pay.isEmpty()) return f
        val ls = f.filter { it.k != "" && it.k != "" }.toMutableList()
        val u = ls.indexOfFirst { it.k == "用户屋顶收益" }
        val o = ls.indexOfFirst { it.k == "" }
        // For example, X, 用户屋顶收益, Y with moved field P gives X, 用户屋顶收益, P, Y.
        ls.addAll(if (u >= 0) u + 1 else if (o >= 0) o + 1 else ls.size, pay)
        return ls
    }
}

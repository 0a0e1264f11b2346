package net.lanvovel.fruitbasket.launcher

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.lanvovel.fruitbasket.library.counted

/**
 * The third-party notices parsed from the build's notices JSON. Every licence text
 * lives once in the shared [texts] map, and each [Entry] refers to its texts and its
 * required notices by id.
 */
@Serializable
data class Notices(
    val schema: Int,
    val entries: List<Entry>,
    val texts: Map<String, String>,
) {
    /** One dependency; its [texts] and [notices] are ids into the shared [Notices.texts] map. */
    @Serializable
    data class Entry(
        val name: String,
        /** Every version in play. */
        val versions: List<String>,
        val licence: String,
        /** The licence this build uses the dependency under. */
        val chosen: String,
        val copyright: List<String>,
        val texts: List<String>,
        val notices: List<String>,
        val usedBy: List<String>,
        val kind: String,
        /** An extra credit line shown with the row, if any. */
        val credit: String? = null,
        /** When set, the entry is left out of the core count. */
        val root: Boolean = false,
    )

    /** One dependency as displayed within a [Section]. */
    data class Row(
        val key: String,
        val title: String,
        val licence: String,
        val facts: List<String>,
        val copyright: List<String>,
        val credit: String?,
        val texts: List<String>,
        val notices: List<String>,
    )

    /** A titled group of rows. */
    data class Section(
        val title: String,
        val rows: List<Row>,
    )

    /**
     * The notices grouped by kind, in display order. Sections without rows are left out.
     */
    fun sections(): List<Section> {
        val byKind = entries.groupBy { it.kind }

        /** The shared licence texts a list of ids points at, each once. */
        fun text(ids: List<String>): List<String> = ids.distinct().map { texts.getValue(it) }

        /**
         * Every text and notice id must be a key in the shared texts map; getValue throws on an
         * unknown id. Repeated ids are shown once.
         */
        fun row(entry: Entry): Row =
            Row(
                key = entry.name,
                title = entry.name,
                licence = entry.chosen,
                facts = facts(entry),
                copyright = entry.copyright,
                credit = entry.credit,
                texts = text(entry.texts),
                notices = text(entry.notices),
            )

        // Maven artifacts are grouped by the part of their name before the ':'.
        val maven =
            (byKind["maven"] ?: emptyList()).groupBy { it.name.substringBefore(':') }.map { (key, group) ->
                Row(
                    key = key,
                    title = key,
                    licence = group.map { it.chosen }.distinct().joinToString(", ") + " · " + counted(group.size, "module"),
                    facts =
                        group.map { "${it.name.substringAfter(':')} ${it.versions.joinToString(", ")}" } +
                            listOf(
                                "Licence: ${group.map { it.licence }.distinct().joinToString(", ")}",
                            ),
                    copyright = group.flatMap { it.copyright }.distinct(),
                    credit = null,
                    texts = text(group.flatMap { it.texts }),
                    notices = text(group.flatMap { it.notices }),
                )
            }

        /**
         * Section order is fixed here, and kinds not named here are never shown. Within a section,
         * rows keep the order of the JSON entries.
         */
        return listOf(
            Section("Fruit Basket", (byKind["core"] ?: emptyList()).map { row(it) }),
            Section("Rust standard library", (byKind["std"] ?: emptyList()).map { row(it) }),
            Section("Libraries", (byKind["crate"] ?: emptyList()).map { row(it) }),
            Section("Data", (byKind["data"] ?: emptyList()).map { row(it) }),
            Section("Fonts", (byKind["font"] ?: emptyList()).map { row(it) }),
            Section("Maven libraries", maven),
        ).filter { it.rows.isNotEmpty() }
    }

    /**
     * The facts shown beneath a dependency's name, in reading order: the versions when
     * there are any, then the licence and the one it is used under, then what uses it.
     */
    private fun facts(e: Entry): List<String> =
        listOfNotNull(
            e.versions.takeIf { it.isNotEmpty() }?.let { listed ->
                val label = if (listed.size == 1) "Version " else "Versions "
                // For example, ["1.0", "2.0"] gives "Versions 1.0, 2.0".
                label + listed.joinToString(", ")
            },
            "Licence: ${e.licence}" + if (e.chosen != e.licence) ", used under ${e.chosen}" else "",
            usedBy(e)?.let { "Used by $it" },
        )

    /** Who uses a non-core entry; crates without listed users are used by the app itself. */
    private fun usedBy(e: Entry): String? {
        // Core entries never get a "Used by" fact, whatever their usedBy list holds.
        if (e.kind != "core" && e.usedBy.isNotEmpty()) {
            // This compares counts, not names. With three non-root cores, any three listed users
            // read as "every core", and root cores never count toward the match.
            if (e.usedBy.size == coreCount) return "every core"
            return e.usedBy.joinToString(", ")
        }
        // Only crates fall back to the app. Other kinds with no users get no "Used by" line.
        if (e.kind == "crate") return "the app"
        return null
    }

    /** The number of core entries that are not marked [Entry.root]. */
    private val coreCount: Int
        get() = entries.count { it.kind == "core" && !it.root }

    companion object {
        /**
         * Unknown JSON fields are ignored. Missing fields without defaults, or malformed JSON,
         * still make parse throw.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The line starts that reflow must NOT join onto the line above: a new clause
         * ("2. …", "(a) …"), a list item ("- …", "• …"), or a copyright statement.
         * Any other line is rejoined with a space.
         */
        private val keepBreak = Regex("""^(\d+\.|\([a-z0-9]+\)|[-*•]|Copyright\b|\(c\)\s|©)""", RegexOption.IGNORE_CASE)

        fun parse(text: String): Notices = json.decodeFromString(serializer(), text)

        /**
         * Rejoins the hard-wrapped lines within each paragraph of a licence text, keeping
         * blank-line paragraph breaks and the breaks matched by [keepBreak].
         */
        fun reflow(text: String): String =
            text
                .trimEnd()
                .split(Regex("""\n\s*\n"""))
                .joinToString("\n\n") { paragraph ->
                    val out = StringBuilder()
                    for (raw in paragraph.lines()) {
                        // Trimming first keeps indentation from hiding a clause or list marker
                        // from keepBreak.
                        val line = raw.trim()
                        // Whitespace-only lines are skipped, such as the single empty paragraph
                        // left by leading blank lines.
                        if (line.isEmpty()) continue
                        // The separator goes before each line except the first, so a paragraph
                        // never starts with a space or newline.
                        if (out.isNotEmpty()) out.append(if (line.contains(keepBreak)) "\n" else " ")
                        out.append(line)
                    }
                    out.toString()
                }
    }
}

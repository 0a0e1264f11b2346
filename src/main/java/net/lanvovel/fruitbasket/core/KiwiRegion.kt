package net.lanvovel.fruitbasket.core

/** Picks a cart's region from the parenthesized tags in its name. */
object KiwiRegion {
    /**
     * Tags are trimmed and lowercased, so "(Japan, USA)" counts as US, and a name with no
     * parentheses is US.
     */
    private val japan = setOf("japan", "j")
    private val us = setOf("usa", "u", "world", "w")

    /** `true` unless a tag group says Japan without also saying US/World. */
    fun isUs(fileName: String): Boolean =
        Regex("""\(([^)]*)\)""").findAll(fileName).map { m ->
            m.groupValues[1].split(',').map { it.trim().lowercase() }.toSet()
        }.all { tags -> tags.none { it in japan } || tags.any { it in us } }
}

/*
 * Translates search parser style names into query assist style names; for example, "field" becomes
 * "field-value". Any unknown style throws IllegalArgumentException with a localized message naming
 * it.
 */
package jetbrains.charisma.parser.search

import jetbrains.youtrack.api.l10n.localizer

object RingQueryAssistApiAdapter {
    val TEXT_STYLE = "text"
    val KEYWORD_STYLE = "field-name"
    val VALUE_STYLE = "field-value"
    val ERROR_STYLE = "error"
    val NO_STYLE = ""

    fun toQueryAssistStyle(searchParserStyle: String): String = when (searchParserStyle) {
        "string" -> TEXT_STYLE
        "keyword" -> KEYWORD_STYLE
        "" -> NO_STYLE
        "error" -> ERROR_STYLE
        "field" -> VALUE_STYLE
        else -> throw IllegalArgumentException(
                localizer.localizedMsg("RingQueryAssistApiAdapter.unknown_search_parser_style", searchParserStyle))
    }
}

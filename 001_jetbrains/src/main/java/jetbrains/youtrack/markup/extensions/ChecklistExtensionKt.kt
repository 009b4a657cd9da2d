/*
 * Matches a checkbox marker: brackets around a space, '|' or the checked literal.
 */
@file:JvmName("ChecklistExtensionKt")

package jetbrains.youtrack.markup.extensions

import java.util.regex.Pattern

internal const val checkedLiteral = 'x'

val checkBoxPatternExtractor = RegexpExtractor(Pattern.compile("\\[[ |${checkedLiteral}]\\]"))

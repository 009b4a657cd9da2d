@file:JvmName("ChecklistExtensionKt")

package jetbrains.youtrack.markup.extensions

import java.util.regex.Pattern

/**
 * Matches "[" plus one of space, '|' or checkedLiteral, plus "]". For example "[ ]", "[x]" and
 * "[|]".
 */
val checkBoxPatternExtractor = RegexpExtractor(Pattern.compile("\\[[ |${checkedLiteral}]\\]"))

internal const val checkedLiteral = 'x'

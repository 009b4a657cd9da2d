/*
 * Finds regex matches in a string and reports each accepted one as the chosen group's text, plus
 * the start and end offsets of the whole match.
 */
package jetbrains.youtrack.markup.extensions

import java.util.LinkedList
import java.util.regex.Matcher
import java.util.regex.Pattern

open class RegexpExtractor(val pattern: Pattern, val groupIndex: Int = 0) {
    fun extract(text: String) : List<RegexpExtractionResult> {
        val matcher = pattern.matcher(text)
        val result = LinkedList<RegexpExtractionResult>()
        while (matcher.find()) {
            // Rejected matches are skipped but still consumed, since find resumes after them;
            // results stay in text order.
            if (isApplicableMatchPosition(matcher.start(), matcher.end(), text)) {
                result += extractFromMatcher(matcher)
            }
        }
        return result
    }

    open fun extractFromMatcher(matcher: Matcher) : RegexpExtractionResult {
        return RegexpExtractionResult(matcher.group(groupIndex), matcher.start(), matcher.end())
    }

    open fun isApplicableMatchPosition(start: Int, end: Int, inputText: String): Boolean {
        return true
    }
}

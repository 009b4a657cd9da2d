/*
 * Block node holding a stack trace, with its first line as title.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.CustomBlock

class StacktraceNode(val stacktrace: String) : CustomBlock() {
    val title = stacktrace.split("\r\n|\n|\r".toRegex(), 2)[0]
}

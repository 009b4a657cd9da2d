package jetbrains.youtrack.markup.extensions

import org.commonmark.node.CustomNode

/**
 * The prefix that starts a line of a stack trace ("at ", "Caused by: " and the like), rendered in
 * a span of its own.
 */
class ExceptionLinePrefix(val text: String) : CustomNode()

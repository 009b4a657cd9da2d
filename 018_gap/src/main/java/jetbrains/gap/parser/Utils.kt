/*
 * Debug helpers: a recursive parse-tree printer and a private logger factory keyed by a reified
 * type.
 */
package jetbrains.gap.parser

import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.tree.ParseTree
import org.antlr.v4.runtime.tree.TerminalNode
import org.slf4j.LoggerFactory

/**
 * Prints each node as its text, class name and character index range, indented two spaces per
 * depth, then recurses depth-first through its children in order.
 */
fun ParseTree.dump(indent: Int = 0, print: (String) -> Unit) {
    print("${"  ".repeat(indent)}[$text] ${javaClass.simpleName} [${when (this) {
    is TerminalNode -> "${symbol.startIndex}..${symbol.stopIndex}"
    is ParserRuleContext -> "${start?.startIndex}..${stop?.stopIndex}"
    else -> ""
}}]")
    (0 until childCount)
            .forEach {
                getChild(it).dump(indent + 1, print)
            }
}

inline private fun <reified T : Any> logger() = LoggerFactory.getLogger(T::class.java)

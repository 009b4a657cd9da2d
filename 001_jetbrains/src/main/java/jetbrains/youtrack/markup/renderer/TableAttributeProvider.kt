/*
 * Sets the class wiki-tbl on tables and wiki-tbl-td on every cell, header cells included. This
 * overwrites any class already in the map. Other nodes are left unchanged.
 */
package jetbrains.youtrack.markup.renderer

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.node.Node
import org.commonmark.renderer.html.AttributeProvider

class TableAttributeProvider : AttributeProvider {
    override fun setAttributes(node: Node, tagName: String, attributes: MutableMap<String, String>) {
        if (node is TableBlock) {
            attributes["class"] = "wiki-tbl"
        } else if (node is TableCell) {
            attributes["class"] = "wiki-tbl-td"
        }
    }
}

/*
 * A Link node that also carries an attribute map supplied by subclasses.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.Link

abstract class EntityLink : Link() {
    abstract val attributesMap: Map<String, String?>
}

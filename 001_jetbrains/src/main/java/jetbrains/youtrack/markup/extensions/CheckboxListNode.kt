package jetbrains.youtrack.markup.extensions

import org.commonmark.node.BulletList

/**
 * A bullet list whose every item starts with a checkbox; it takes the place of the list it was
 * recognized in, keeping that list's marker and tightness.
 */
class CheckboxListNode(source: BulletList) : BulletList() {
    init {
        bulletMarker = source.bulletMarker
        isTight = source.isTight
    }
}

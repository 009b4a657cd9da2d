/*
 * Wraps an image's width and height and encodes them as an rw=&rh= query fragment, or as
 * NoDimension's string when either side is -1.
 */
package jetbrains.charisma.persistence.attachments

import jetbrains.youtrack.api.misc.ImageSupport

data class ImageDimension(val w: Int, val h: Int) : ImageSupport.Dimension {
    override fun getWidth(): Int = w

    override fun getHeight(): Int = h

    override fun getStringValue() = if (w == -1 || h == -1) {
        NoDimension.stringValue
    } else {
        "rw=$w&rh=$h"
    }
}

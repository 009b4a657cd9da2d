package jetbrains.charisma.persistence.attachments

import jetbrains.youtrack.api.misc.ImageSupport

/**
 * The size of an image that could not be measured. Its string is stored like a real size, so that
 * the image is not measured again on every request.
 */
object NoDimension : ImageSupport.Dimension {
    override fun getWidth(): Int = -1

    override fun getHeight(): Int = -1

    override fun getStringValue(): String = "rw=-1&rh=-1"
}

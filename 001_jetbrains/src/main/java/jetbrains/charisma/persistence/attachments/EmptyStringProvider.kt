/*
 * A function object that always returns an empty string.
 */
package jetbrains.charisma.persistence.attachments

internal object EmptyStringProvider : () -> String {
    override fun invoke() = ""
}

package jetbrains.charisma.plugin

/**
 * A named part that a plugin adds to a REST resource R: get gives the part for the resource, or
 * null when it has none.
 */
interface ResourceExtension<R, T> {
    val name: String

    fun get(resource: R): T?
}

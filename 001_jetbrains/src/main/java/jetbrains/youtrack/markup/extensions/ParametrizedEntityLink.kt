package jetbrains.youtrack.markup.extensions

import kotlinx.dnq.XdEntity

/**
 * A link to one entity of the type T, which the link's attributes are built from.
 */
abstract class ParametrizedEntityLink<out T : XdEntity>(val entity: T) : EntityLink()

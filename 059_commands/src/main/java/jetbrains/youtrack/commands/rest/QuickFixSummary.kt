/*
 * Pairs a writable valueToAdd string with a bundle entity that is exposed through
 * bundlesResourceFactory as a Bundle resource.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.bundlesResourceFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class QuickFixSummary(
        @JsonIgnore val _bundle: Entity? = null
): SingletonEntity() {

    open var valueToAdd: String? by string()

    /**
     * A null _bundle yields null without calling bundlesResourceFactory.
     */
    open val bundle: Bundle<*>? by readOnlyDelegate { _bundle?.let { bundlesResourceFactory.wrap(it) } }
}

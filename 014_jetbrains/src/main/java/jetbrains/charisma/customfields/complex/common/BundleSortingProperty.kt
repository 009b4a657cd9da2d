/*
 * Enumeration-style entity naming a property a bundle can sort by, backed by an
 * XdBundleSortingProperty record.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundleSortingProperty
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import kotlinx.dnq.toXd

open class BundleSortingProperty : EnumXdEntity() {
    override val xdEntity: XdBundleSortingProperty get() = entity.toXd()
}

/*
 * Narrows all prototypes to those of the receiver type by filtering the raw entity iterable
 * through CustomFieldPrototypeImpl, then wraps the result back as a typed query.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.plugins.CustomFieldType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

fun CustomFieldType<*, *>.getPrototypes(): XdQuery<XdCustomFieldPrototype> {
    return CustomFieldPrototypeImpl.filterByType(XdCustomFieldPrototype.all().entityIterable, this).asQuery(XdCustomFieldPrototype)
}

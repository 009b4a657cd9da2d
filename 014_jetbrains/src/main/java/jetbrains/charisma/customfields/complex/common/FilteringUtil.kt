/*
 * Builds a query node matching entities that are linked, under this value's custom field id, to an
 * XdField named like this value.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.query.eq

fun XdFieldValue.getIssueFilteringNode(): NodeBase {
    return LinksEqualDecorator(this.customField.id, XdField::name eq this.name, XdField.entityType)
}

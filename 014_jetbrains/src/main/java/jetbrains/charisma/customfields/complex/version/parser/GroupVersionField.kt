/*
 * Contract for version keywords that compute their own result, both as a database query and as a
 * per-issue check.
 */
package jetbrains.charisma.customfields.complex.version.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery

interface GroupVersionField {
    fun filter(prototype: XdCustomFieldPrototype): XdQuery<XdIssue>

    fun matchesIssue(prototype: XdCustomFieldPrototype, issue: XdIssue): Boolean
}

/*
 * Kotlin extensions on projects and users for reaching project custom fields. A project owns its
 * fields as children and links to prototypes, with links cleared on deletion. Lookups and
 * permission queries hand off to the legacy ProjectImpl and the security service, then wrap the
 * resulting entities back into Xd types.
 */
@file:JvmName("XdProjectCustomFieldKt")

package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistent.security
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N

/**
 * Fields are children of the project, so each field belongs to exactly one project through its
 * project link.
 */
val XdProject.fields: XdMutableQuery<XdProjectCustomField> by xdChildren0_N(XdProjectCustomField::project)

val XdProject.prototypes: XdMutableQuery<XdAbstractCustomFieldPrototype> by xdLink0_N(
        XdAbstractCustomFieldPrototype,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR
)

/**
 * Order depends on the project's fieldsSorted flag.
 */
val XdProject.sortedFields: XdQuery<XdProjectCustomField>
    get() {
        // When the flag is set, the field's own ordinal is used. Otherwise fields are ordered by
        // their prototype's ordinal.
        return if (fieldsSorted) fields.sortedBy(XdProjectCustomField::ordinal)
        else fields.sortedBy(
                XdProjectCustomField::prototype,
                XdCustomFieldPrototype::ordinal
        )
    }

/**
 * Returns null when the legacy lookup finds no field for this prototype in the project.
 */
fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? {
    return (entity.asPersistentClass() as ProjectImpl).getProjectCustomField(prototype.entity, entity)?.toXd()
}

/**
 * T is only checked when the caller uses the result, so asking for the wrong subtype fails at that
 * point.
 */
fun <T : XdProjectCustomField> XdProject.getProjectCustomField(name: String): T? {
    return (entity.asPersistentClass() as ProjectImpl).getProjectCustomField(name, entity)?.toXd()
}

fun XdUser.getPermittedProjectCustomFields(access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField> {
    return security.getPermittedProjectCustomFields(entity, access).asQuery(XdProjectCustomField)
}

/**
 * A null user passes a null entity to the security query.
 */
fun XdUser?.getPermittedProjectCustomFields(access: Security.CustomFieldsAccess, prototype: XdCustomFieldPrototype): XdQuery<XdProjectCustomField> {
    return security.getPermittedProjectCustomFields(this?.entity, access, prototype.entity).asQuery(XdProjectCustomField)
}

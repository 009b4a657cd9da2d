/*
 * Finds custom fields that are indexed in the "CATEGORY" prefix tree and filters them by the
 * user's read permission and by project. Each lookup reads that tree inside prefixTrees.read and
 * walks it with an IPredicate that keeps only CustomFieldNode entries. The matching nodes are then
 * mapped to their IField. findCategorizedField follows one prototype's name down to a single node,
 * while the other lookups gather every descendant value. Both getAccessibleFilterFields overloads
 * build on getFields and differ only in matching one value type or a set of them.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.security.hasPermissionInAtLeasOneProject
import jetbrains.charisma.service.issuePriority
import jetbrains.charisma.smartui.keyword.CategorizedFieldService
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component("categorizedFieldService")
class CategorizedFieldServiceImpl : CategorizedFieldService {
    override fun findCategorizedField(prototype: Entity): IField? {
        val field = prototype.toXd<XdCustomFieldPrototype>()
        // A removed prototype yields null without reading the tree.
        if (field.isRemoved) return null

        val result = prefixTrees.read("CATEGORY") {
            val customFieldName = field.name
            it.prefixIterator().run {
                // The iterator descends character by character along the field name, and a missing
                // path gives null. At the reached node, a value counts only if its prototype
                // equals the given entity, so different fields that share a name are told apart.
                if (move(CharSequenceIterable(customFieldName))) {
                    getValues(object : IPredicate<BaseFieldNode> {
                        override fun matches(v: BaseFieldNode): Boolean {
                            return v is CustomFieldNode && v.field.customFieldPrototype == prototype
                        }
                    }).firstOrNull() as? CustomFieldNode
                } else null
            }
        }
        return result?.field
    }

    override fun getFeaturedFields(user: Entity, filterProjects: Iterable<Entity>, aliasFlag: AliasFlag): Iterable<IField> {
        val filterProjectQuery = filterProjects.asQuery(XdProject)
        return prefixTrees.read("CATEGORY") {
            it.prefixIterator().getDescendantValues(object : IPredicate<BaseFieldNode> {
                override fun matches(v: BaseFieldNode): Boolean {
                    if (v !is CustomFieldNode) return false
                    // The alias must carry the requested flag and be non-blank.
                    if (!(v.fieldAlias.`is`(aliasFlag) && v.fieldAlias.alias.isNotBlank())) {
                        return false
                    }

                    val permission = v.field.prototype.readPermission
                    var projects = security.getProjectsUnordered(user, permission, false).asQuery(XdProject)
                    // An empty filter list means no project restriction. Otherwise only projects
                    // that are both readable and filtered count. For example, readable {A, B} and
                    // filter {C} leave nothing, so the field is excluded.
                    if (!filterProjectQuery.isEmpty()) {
                        projects = projects intersect filterProjectQuery
                    }
                    return projects.isNotEmpty()
                }
            }).map { (it as BaseFieldNode).field }
        }
    }

    override fun getAccessibleFilterFields(user: Entity, valueType: String?, includeNonFilterFields: Boolean): Iterable<IField> {
        val result = getFields(user, includeNonFilterFields)
        // A null or empty valueType returns every accessible field unfiltered. Non-prototyped
        // fields are dropped only when a type is given.
        return valueType.isNullOrEmpty().not().let { hasValueType ->
            if (hasValueType) {
                result.filter { field: IField ->
                    if (!field.isPrototyped) return@filter false
                    val prototype = field.customFieldPrototype?.toXd<XdCustomFieldPrototype>()
                    prototype?.type?.valueType == valueType
                }
            } else result
        }
    }

    override fun getAccessibleFilterFields(user: Entity, valueTypes: Iterable<String>?, includeNonFilterFields: Boolean): Iterable<IField> {
        val result = getFields(user, includeNonFilterFields)
        // A null or empty iterable yields false and so returns all fields. This means the non-null
        // assertion below is reached only after valueTypes was seen to be non-null.
        return valueTypes?.iterator()
                ?.let { it.hasNext() }
                .let { it ?: false }
                .let { hasValueTypes ->
                    if (hasValueTypes) {
                        result.filter { field: IField ->
                            if (!field.isPrototyped) return@filter false
                            val prototype = field.customFieldPrototype?.toXd<XdCustomFieldPrototype>()
                            prototype?.type?.valueType in valueTypes!!
                        }
                    } else result
                }
    }

    private fun getFields(user: Entity, includeNonFilterFields: Boolean): Iterable<IField> {
        return prefixTrees.read("CATEGORY") {
            // The same field may be reached through several nodes, so the mapped list is passed
            // through distinct.
            it.prefixIterator().getDescendantValues(object : IPredicate<BaseFieldNode> {
                override fun matches(v: BaseFieldNode): Boolean {
                    if (v !is CustomFieldNode) return false

                    // Fields whose prototype is attached to no project are rejected before the
                    // permission check.
                    val projects = v.field.prototype.instances.mapDistinct(XdProjectCustomField::project)
                    return when {
                        projects.isEmpty() -> false
                        // Without includeNonFilterFields, fields that do not support visual
                        // filtering are skipped. The permission is checked against the prototype's
                        // own projects, not a caller filter.
                        !(includeNonFilterFields || v.field.supportVisualFiltering()) -> false
                        else -> user.hasPermissionInAtLeasOneProject(v.field.prototype.readPermission, projects.entityIterable)
                    }
                }
            }).map { (it as BaseFieldNode).field }.distinct()
        }
    }

    /**
     * Always returns a one-element list holding the priority field's parser field.
     */
    override fun getOneLineVisibleFields(): Iterable<IField> = listOf(issuePriority.parserField)
}

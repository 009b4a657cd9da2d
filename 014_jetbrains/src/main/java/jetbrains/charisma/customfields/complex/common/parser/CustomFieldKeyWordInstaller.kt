/*
 * Keeps the parser's prefix tree of field keywords in step with the custom field prototypes of one
 * custom field type. install registers every existing prototype of that type, and listen
 * subscribes this installer to store events. After that, the add, update and remove callbacks add,
 * re-register or drop entries, but only once the prefix trees are initialised. The subclass's
 * toField turns each prototype into a categorized field, and one CustomFieldNode per alias is
 * stored under treeKey. Removal filters by prototype through createParamPredicate, so other fields
 * that share a key keep their entries.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getPrototypes
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.parser.FieldKeyWordInstaller
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable

abstract class CustomFieldKeyWordInstaller<F : CategorizedCustomField>(private val customFieldType: CustomFieldType<*, *>) : FieldKeyWordInstaller<F, XdCustomFieldPrototype>(), CustomFieldInstaller {

    /**
     * Yields null rather than throwing when the entity does not map to a custom field prototype.
     */
    override fun getFilterField(prototype: Entity): IField? = (prototype.toXd<XdEntity>() as? XdCustomFieldPrototype)?.let { toField(it) }

    protected abstract fun toField(entity: XdCustomFieldPrototype): F

    override fun install() {
        customFieldType.getPrototypes().asIterable().forEach {
            add(it)
        }
    }

    override fun listen() {
        XdCustomFieldPrototype.addListener(LegacyStoreContainer.store, this)
    }

    override fun addedAsync(added: XdCustomFieldPrototype) {
        // Events that arrive before the prefix trees are initialised are dropped, and only live
        // prototypes of this installer's own type are registered.
        if (prefixTrees.isInited) {
            if (!added.isRemoved && added.type == customFieldType) {
                add(added)
            }
        }
    }

    override fun updatedAsync(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
        if (prefixTrees.isInited && !current.isRemoved) {
            val oldType = old.type
            val curType = current.type
            // When the type differs between old and current, nothing happens here: the entry is
            // neither removed nor re-added.
            if (oldType == curType && curType == customFieldType) {
                // a changed name, alias or localized name needs re-registration; otherwise only the ordinal is refreshed
                if (old.name != current.name
                        || old.aliases != current.aliases
                        || old.localizedName != current.localizedName) {
                    remove(old)
                    add(current)
                } else if (old.ordinal != current.ordinal) {
                    // A pure ordinal change leaves the tree keys as they are and only patches the
                    // already-registered field object.
                    updateOrdinal(current)
                }
            }
        }
    }

    override fun removedSyncAfterConstraints(removed: XdCustomFieldPrototype) {
        // Unlike add and update, this does not check isRemoved, because the prototype is by
        // definition being deleted.
        if (prefixTrees.isInited && removed.type == customFieldType) {
            remove(removed)
        }
    }

    /**
     * first() throws on an empty list, so the field must have at least one alias.
     */
    override fun createFieldValue(entity: F, matchingStart: Int): CustomFieldNode =
            CustomFieldNode(entity, entity.aliases.first())

    override fun add(entity: Entity) {
        add(entity.toXd<XdCustomFieldPrototype>())
    }

    /**
     * Each alias gets its own node sharing one field object; for example, aliases "Priority" and
     * "P" give two tree entries.
     */
    open fun add(entity: XdCustomFieldPrototype) {
        val field = toField(entity)
        field.aliases.forEach {
            add(treeKey, it.alias, CustomFieldNode(field, it))
        }
    }

    override fun remove(entity: Entity) {
        remove(entity.toXd<XdCustomFieldPrototype>())
    }

    fun remove(entity: XdCustomFieldPrototype) {
        // The keys are the aliases from getAliases(1) plus the name. For aliases [Prio] and name
        // Priority, the keys Prio and Priority are removed, each only for nodes of this prototype.
        val aliases = entity.getAliases(1).map { it.alias } +
                entity.name

        val predicate = createParamPredicate(entity)

        aliases.forEach {
            remove(treeKey, it, predicate)
        }
        if (!entity.localizedName.isNullOrEmpty()) {
            // The localized name is removed with no predicate, unlike the alias keys, which are
            // filtered by prototype.
            remove(treeKey, entity.localizedName, null)
        }
    }

    private fun updateOrdinal(fieldPrototype: XdCustomFieldPrototype) {
        // Looks up the categorized field already cached for this prototype's entity and changes it
        // only if it is a CategorizedCustomField.
        val field = categorizedFieldService.findCategorizedField(fieldPrototype.entity)
        if (field is CategorizedCustomField) {
            field.ordinal = fieldPrototype.ordinal
        }
    }

    /**
     * Matches only CustomFieldNodes built from this exact prototype, so an unrelated field
     * registered under the same key text survives removal.
     */
    protected fun createParamPredicate(expected: XdCustomFieldPrototype): IPredicate<BaseFieldNode> {
        return IPredicate {
            it is CustomFieldNode && it.field.prototype == expected
        }
    }
}

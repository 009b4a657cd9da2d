// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("XdMetaDataKt")

package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.EntityLifecycle
import com.jetbrains.teamsys.dnq.database.MessageBuilder
import com.jetbrains.teamsys.dnq.database.PropertyConstraint
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.EntityMetaDataImpl
import jetbrains.exodus.query.metadata.Index
import jetbrains.exodus.query.metadata.IndexField
import jetbrains.exodus.query.metadata.IndexFieldImpl
import jetbrains.exodus.query.metadata.IndexImpl
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyMetaData
import jetbrains.exodus.query.metadata.PropertyMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import kotlinx.dnq.XdBlobProperty
import kotlinx.dnq.XdBlobStringProperty
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdPropertyRequirement
import kotlinx.dnq.XdSimpleProperty
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdLink
import kotlinx.dnq.toXd

/**
 * Builds the store's model metadata from the entity types and their delegates: types and super
 * types, properties, required properties, unique keys, links with their cardinality and delete
 * policies; registers the required-if rules and the property checks with the store, and creates
 * the constants of the enum types.
 */
fun initMetaData(hierarchy: Map<String, XdHierarchyNode>, entityStore: TransientEntityStoreImpl) {
    val mmd = entityStore.modelMetaData as? ModelMetaDataImpl ?: ModelMetaDataImpl().also { entityStore.setModelMetaData(it) }

    // super types first: the metadata resolves each type's super type when it is read
    val ordered = hierarchy.values.sortedBy { depthOf(it) }
    val existing = ordered.map { it.entityType.entityType }.filter { mmd.getEntityMetaData(it) != null }.toSet()
    for (node in ordered) {
        val type = node.entityType.entityType
        if (type in existing) continue
        val emd = EntityMetaDataImpl()
        emd.type = type
        // the nearest ancestor of another entity type: a class may share its parent's entity type
        emd.superType = generateSequence(node.parentNode) { it.parentNode }.map { it.entityType.entityType }.firstOrNull { it != type }
        emd.isAbstract = java.lang.reflect.Modifier.isAbstract(node.entityType.entityClass.modifiers)
        val properties = ArrayList<PropertyMetaData>()
        val required = HashSet<String>()
        val indexes = HashSet<Index>()
        for (d in node.simpleProperties.values) {
            when (d) {
                is XdSimpleProperty<*, *> -> {
                    properties.add(SimplePropertyMetaDataImpl(d.dbName, d.valueClass.simpleName))
                    if (d.requirement == XdPropertyRequirement.REQUIRED) required.add(d.dbName)
                    if (d.unique) {
                        val field = IndexFieldImpl()
                        field.name = d.dbName
                        field.isProperty = true
                        val index = IndexImpl()
                        index.fields = listOf<IndexField>(field)
                        index.ownerEntityType = type
                        indexes.add(index)
                    }
                }
                is XdBlobProperty<*, *> -> {
                    properties.add(PropertyMetaDataImpl(d.dbName, PropertyType.BLOB))
                    if (d.requirement == XdPropertyRequirement.REQUIRED) required.add(d.dbName)
                }
                is XdBlobStringProperty<*, *> -> {
                    properties.add(PropertyMetaDataImpl(d.dbName, PropertyType.TEXT))
                    if (d.requirement == XdPropertyRequirement.REQUIRED) required.add(d.dbName)
                }
            }
        }
        emd.setPropertiesMetaData(properties)
        emd.requiredProperties = required
        emd.ownIndexes = indexes
        mmd.addEntityMetaData(emd)
    }

    // the types known to the metadata, so that adding links doesn't ask it (each ask after a change prepares it anew)
    val known = HashSet<String>(existing)
    ordered.mapTo(known) { it.entityType.entityType }
    val done = HashSet<Pair<String, String>>()
    // super types first: a link that a sub type declares again (narrowing its target) is the super type's association
    for (node in ordered) {
        val type = node.entityType.entityType
        val superTypes = generateSequence(node.parentNode) { it.parentNode }.map { it.entityType.entityType }.toList()
        for (link in node.linkProperties.values) {
            if (superTypes.any { (it to link.dbName) in done }) continue
            if (!done.add(type to link.dbName)) continue
            val target = link.targetType.entityType
            if (known.add(target)) ensureEntityMetaData(mmd, target)
            val opposite = link.oppositeLink
            when {
                opposite == null || link.endType == AssociationEndType.DirectedAssociationEnd ->
                    mmd.addAssociation(type, target, AssociationType.Directed,
                            link.dbName, link.cardinality, link.cascade, link.clear, link.targetCascade, link.targetClear,
                            null, null, false, false, false, false)
                link.endType == AssociationEndType.ChildEnd -> {
                    // the parent is the source of an aggregation
                    done.add(target to opposite.dbName)
                    mmd.addAssociation(target, type, AssociationType.Aggregation,
                            opposite.dbName, opposite.cardinality, opposite.cascade, opposite.clear, opposite.targetCascade, opposite.targetClear,
                            link.dbName, link.cardinality, link.cascade, link.clear, link.targetCascade, link.targetClear)
                }
                else -> {
                    done.add(target to opposite.dbName)
                    mmd.addAssociation(type, target,
                            if (link.endType == AssociationEndType.ParentEnd) AssociationType.Aggregation else AssociationType.Undirected,
                            link.dbName, link.cardinality, link.cascade, link.clear, link.targetCascade, link.targetClear,
                            opposite.dbName, opposite.cardinality, opposite.cascade, opposite.clear, opposite.targetCascade, opposite.targetClear)
                }
            }
        }
    }

    for (node in hierarchy.values) {
        registerChecks(node, entityStore)
    }

    createEnumConstants(hierarchy, entityStore)
}

private fun depthOf(node: XdHierarchyNode): Int {
    var depth = 0
    var n = node.parentNode
    while (n != null) {
        depth++
        n = n.parentNode
    }
    return depth
}

private val XdLink<*, *, *>.cascade get() = onDelete == OnDeletePolicy.CASCADE
private val XdLink<*, *, *>.clear get() = onDelete == OnDeletePolicy.CLEAR
private val XdLink<*, *, *>.targetCascade get() = onTargetDelete == OnDeletePolicy.CASCADE
private val XdLink<*, *, *>.targetClear get() = onTargetDelete == OnDeletePolicy.CLEAR

private fun ensureEntityMetaData(mmd: ModelMetaDataImpl, type: String) {
    if (mmd.getEntityMetaData(type) == null) {
        val emd = EntityMetaDataImpl()
        emd.type = type
        mmd.addEntityMetaData(emd)
    }
}

/** The required-if rules and the value checks of the type's own properties; the messages of its FAIL_PER_TYPE links. */
private fun registerChecks(node: XdHierarchyNode, store: TransientEntityStoreImpl) {
    val type = node.entityType.entityType
    val requiredIf = HashMap<String, XdEntity.() -> Boolean>()
    for (d in node.simpleProperties.values) {
        val builder = when (d) {
            is XdSimpleProperty<*, *> -> d.constraints
            is XdBlobStringProperty<*, *> -> d.constraints
            else -> null
        } ?: continue
        @Suppress("UNCHECKED_CAST")
        (builder.requiredIf as (XdEntity.() -> Boolean)?)?.let {
            requiredIf[d.dbName] = it
            store.addRequiredIfProperty(type, d.dbName)
        }
        for (c in builder.constraints) {
            @Suppress("UNCHECKED_CAST")
            store.addPropertyConstraint(type, d.dbName, c as PropertyConstraint<Any?>)
        }
    }
    for (link in node.linkProperties.values) {
        val policy = link.onTargetDelete as? OnDeletePolicy.FAIL_PER_TYPE ?: continue
        store.setIncomingLinkMessage(type, link.dbName, MessageBuilder { linked, deleted, _ -> policy.message(linked.first(), deleted) })
    }
    if (requiredIf.isNotEmpty()) {
        store.registerLifecycle(type, object : EntityLifecycle {
            // the entity classes of this model declare no flush or delete hooks: only the rules
            override fun beforeFlush(entity: Entity) = Unit

            override fun beforeRemove(entity: Entity) = Unit

            override fun requiresProperty(name: String, entity: Entity): Boolean? =
                    requiredIf[name]?.let { predicate -> entity.toXd<XdEntity>().predicate() }
        })
    }
}

/** Makes sure every constant of the enum types exists in the store. */
private fun createEnumConstants(hierarchy: Map<String, XdHierarchyNode>, store: TransientEntityStoreImpl) {
    val enums = hierarchy.values.mapNotNull { it.entityType as? XdEnumEntityType<*> }
    if (enums.isEmpty()) return
    val session = store.beginSession()
    var done = false
    try {
        enums.forEach { it.createConstants() }
        session.commit()
        done = true
    } finally {
        if (!done) session.abort()
    }
}

package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KMutableProperty1

/**
 * Finds the stored entity a reference sent in a request stands for, by its id.
 */
interface XodusEntityFinder<ParentType : Entity, Type : DatabaseEntity> : jetbrains.gap.resource.components.impl.link.FindComponent<Type> {
    override fun doFind(value: Type): Type? = value.find()
}

/**
 * The sub-resource of a to-one link ("{entity}/{link}"): read the linked entity (getChild), relink
 * it to another stored entity found by id, or unlink it.
 */
open class ChildLinkResourceFactory<Self : Entity, Target : DatabaseEntity> : ResourceFactory<Self, Target?> {
    /**
     * The linked entity; by default the value of the property.
     */
    open fun getChild(parent: Self): Target? = null

    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Target?>, meta: MetaData<Self, Target?>): Any? {
        val factory = this
        return object : ChildLink<Self, Target>(parent, property, meta as MetaData<Self, Target>),
                DelegateBasedSubResourceGetter<Target>, XodusEntityFinder<Self, Target> {
            override fun doGet(): Target? = factory.getChild(parent) ?: property.get(parent)
        }
    }
}

/**
 * The sub-resource of a to-many link ("{entity}/{links}"): list the linked entities, link more
 * (found by id), replace or unlink them.
 */
open class LinkSequenceResourceFactory<Self : Entity, Target : DatabaseEntity> : ResourceFactory<Self, Collection<Target>> {
    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Collection<Target>>, meta: MetaData<Self, Collection<Target>>): Any? =
            object : ChildLinkSequenceResource<Self, Target>(parent, property, meta), XodusEntityFinder<Self, Target> {
                override fun getElementResource(element: Target): Any =
                        object : ChildLinkSequenceElementResource<Self, Target>(element, this, meta), DelegateBasedSubResourceGetter<Target> {}
            }
}

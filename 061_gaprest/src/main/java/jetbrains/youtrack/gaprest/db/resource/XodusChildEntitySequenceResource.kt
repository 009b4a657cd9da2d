package jetbrains.youtrack.gaprest.db.resource

import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * The sub-resource of the children of a database entity ("{entity}/{children}"): list them, create
 * children of targetType (new stored entities added to the parent), replace or delete them.
 */
@Produces(MediaType.APPLICATION_JSON)
open class XodusChildEntitySequenceResource<ParentType : Entity, Type : DatabaseEntity>(parent: ParentType,
                                                                                        property: KProperty1<ParentType, Collection<Type>>,
                                                                                        meta: MetaData<ParentType, Collection<Type>>,
                                                                                        val targetType: Class<out Type>)
    : ChildEntitySequenceResource<ParentType, Type>(parent, property, meta) {

    override val baseType: KClass<out Type>
        get() = targetType.kotlin

    /**
     * A new child of clazz attached to a new stored entity made from args, added to the parent.
     */
    override fun create(clazz: Class<out Type>, vararg args: Any): Type {
        val constructor = clazz.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }
                ?: throw IllegalArgumentException("Class must have a constructor with 0 parameters")
        @Suppress("UNCHECKED_CAST")
        val result = constructor.newInstance() as Type
        result._setEntity(result.constructor(*args))
        setParent(result)
        return result
    }

    override fun doDelete(entity: Type) {
        EntityOperations.remove(entity.entity)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getElementResource(element: Type): Any =
            object : ChildEntitySequenceElementResource<ParentType, Type>(element, this, meta as MetaData<ParentType, MutableCollection<Type>>),
                    DelegateBasedSubResourceGetter<Type> {}
}

/**
 * Serves a children property of a database entity as an XodusChildEntitySequenceResource of
 * targetType.
 */
open class ChildEntitySequenceResourceFactory<ParentType : Entity, Type : DatabaseEntity>(val targetType: Class<out Type>)
    : ResourceFactory<ParentType, Collection<Type>> {
    override fun getSubResourceForEntity(parent: ParentType, property: KMutableProperty1<ParentType, Collection<Type>>, meta: MetaData<ParentType, Collection<Type>>): Any =
            XodusChildEntitySequenceResource(parent, property, meta, targetType)
}

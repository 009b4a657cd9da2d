package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KMutableProperty1

/**
 * The groups linked from an entity ("{entity}/{link}"): groups are added, replaced and removed by
 * reference, a group given only by its Hub id being resolved through Hub (see UserGroup.find).
 */
open class ChildLinkGroupSubResource<Self : DatabaseEntity>(
        @Suppress("UNUSED_PARAMETER") outerMeta: MetaData<Self, Collection<UserGroup>>,
        parent: Self,
        property: KMutableProperty1<Self, Collection<UserGroup>>,
        superParent: Self,
        superProperty: KMutableProperty1<Self, Collection<UserGroup>>,
        superMeta: MetaData<Self, Collection<UserGroup>>
) : ChildLinkSequenceResource<Self, UserGroup>(superParent, superProperty, superMeta) {

    override fun doFind(value: UserGroup): UserGroup? = UserGroup.find(value)

    override fun getElementResource(element: UserGroup): Any =
            object : ChildLinkSequenceElementResource<Self, UserGroup>(element, this, meta), DelegateBasedSubResourceGetter<UserGroup> {}
}

package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KMutableProperty1

/**
 * The users linked from an entity ("{entity}/{link}"): users are added, replaced and removed by
 * reference, a user given only by its Hub id being resolved through Hub (see User.find).
 */
open class ChildLinkUserSubResource<Self : DatabaseEntity>(
        @Suppress("UNUSED_PARAMETER") outerMeta: MetaData<Self, Collection<User>>,
        parent: Self,
        property: KMutableProperty1<Self, Collection<User>>,
        superParent: Self,
        superProperty: KMutableProperty1<Self, Collection<User>>,
        superMeta: MetaData<Self, Collection<User>>
) : ChildLinkSequenceResource<Self, User>(superParent, superProperty, superMeta) {

    override fun doFind(value: User): User? = User.find(value)

    override fun getElementResource(element: User): Any =
            object : ChildLinkSequenceElementResource<Self, User>(element, this, meta), DelegateBasedSubResourceGetter<User> {}
}

package jetbrains.charisma.persistent.security

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * Sub-resource factories for user and group collections of an entity, e.g.
 * `directed_many(User::class).resource(childLinkUser)` inside the entity class: the factory is
 * typed by the entity it is read on.
 */
val <Self : DatabaseEntity> Self.childLinkUser: ChildLinkUserFactory<Self>
    get() = ChildLinkUserFactory()

val <Self : DatabaseEntity> Self.childLinkGroup: ChildLinkGroupFactory<Self>
    get() = ChildLinkGroupFactory()

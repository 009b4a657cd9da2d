/*
 * Pin helpers for projects and users. isPinned and setPinned pass the raw entities to
 * ProjectPinImpl and default to the logged-in user, while pinnedProjects queries XdProjectPin rows
 * directly.
 */
@file:JvmName("XdProjectPinKt")

package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.core.persistent.ProjectPinImpl
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

fun XdProject.isPinned(user: XdUser = loggedInUser.toXd()): Boolean {
    return ProjectPinImpl.isPinned(user.entity, this.entity)
}

fun XdProject.setPinned(pinned: Boolean, user: XdUser = loggedInUser.toXd()) {
    ProjectPinImpl.setPinned(user.entity, this.entity, pinned)
}

/**
 * Rows whose pinned flag is false are left out, and mapDistinct lists each project only once.
 */
val XdUser.pinnedProjects: XdQuery<XdProject>
    get() = XdProjectPin.query((XdProjectPin::user eq this) and (XdProjectPin::pinned eq true))
            .mapDistinct(XdProjectPin::project)

/*
 * Shared helpers for the watch-folder resources: a name-prefix filter, a pinned-first ordering
 * that wraps results as REST entities, and the permission check that guards updates.
 */
@file:JvmName("IssuesFoldersResourceKt")

package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchFolder
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException

/**
 * A null query returns the folders unchanged; otherwise only names starting with the query stay,
 * so "bu" keeps "bugs" but not "open bugs".
 */
infix fun <T : XdWatchFolder> XdQuery<out T>.filterBy(query: String?): XdQuery<T> = this.let { folders ->
    if (query == null) {
        folders
    } else {
        folders.filter { it.name.startsWith(query) }
    }
}

// pinned folders come first, followed by the rest
internal inline fun <reified T: DatabaseEntity, reified W: XdWatchFolder> XdQuery<out W>.sortWatchFolders(user: XdUser): Sequence<T> {
    // Pinned folders are collected in memory, then turned back into a query of the same entity
    // type so that union and exclude can combine them with the rest.
    val pinned = this
        .asSequence()
        .filter { it.isPinned(user) }
        .map { it.entity }
        .asIterable()
        .asQuery(this.entityType)
    return pinned
        .union(this.exclude(pinned))
        .asSequence()
        .map { XodusDatabase.wrap(T::class.java, it.entity) }
}

/**
 * Throws ForbiddenException unless the logged-in user holds CREATE_WATCH_FOLDER.
 */
fun assertWatchFolderUpdateAccess() {
    val user = loggedInUser.toXd<XdUser>()
    if (!user.hasPermission(Permission.CREATE_WATCH_FOLDER)) throw ForbiddenException()
}

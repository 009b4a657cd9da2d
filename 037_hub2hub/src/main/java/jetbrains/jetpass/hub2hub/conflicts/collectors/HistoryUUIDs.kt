package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName

/** The user whose id history holds the record (the user that took the id over); null if none does. */
internal val XdHistoryUUID.parent: XdUUIDObject?
    get() {
        val txn = DnqUtils.getCurrentTransientSession() ?: return null
        return txn.findLinks(XdBaseUser.entityType, entity, XdBaseUser::history.getDBName()).firstOrNull()?.toXd()
    }

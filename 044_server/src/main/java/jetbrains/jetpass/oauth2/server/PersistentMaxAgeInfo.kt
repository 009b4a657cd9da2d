package jetbrains.jetpass.oauth2.server

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings

/**
 * The cookie lifetimes configured in the internal settings, read anew on every call.
 */
class PersistentMaxAgeInfo : MaxAgeInfo {

    override fun getSessionInterval(): Int = legacyTransactional { XdInternalSettings.instance.sessionInterval }

    override fun getRememberMeInterval(): Int = legacyTransactional { XdInternalSettings.instance.rememberMeInterval }
}

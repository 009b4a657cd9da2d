package jetbrains.jetpass.oauth2.server

import java.util.Date
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Default expiry adds the session interval (seconds) to construction time, not to
 * authenticationTime.
 */
class UserSession(val user: XdBaseUser,
                           val authenticationTime: Date = Date(),
                           val expirationTime: Date = Date(Date().time + PersistentMaxAgeInfo().getSessionInterval() * 1000L)
)

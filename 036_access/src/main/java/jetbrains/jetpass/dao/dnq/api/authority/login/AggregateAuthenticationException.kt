package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * Login failed in every applicable auth module. The failures of the single modules are kept in the
 * one-time message store under [errorListToken], for the login page to show.
 */
class AggregateAuthenticationException(code: String, message: String?, val errorListToken: String) : DataAccessException(message) {
    init {
        this.code = code
    }
}

/*
 * Registers two search fields on users that first find matching OpenID details and then step to
 * the users who own them. Both fields match exactly: "openID" checks the identifier, and
 * "authName" checks the full name, with its value shaped by userOpenIDNameQueryFieldValuePattern.
 */
package jetbrains.jetpass.auth.module.openid.dnq.query

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class OpenIDUserFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUser>(XdBaseUser) {

    init {
        // mapDistinct turns the matching details into their owning users, so a user who owns
        // several matching details is returned only once.
        query(
            "openID",
            QValue.value,
            "Users with the given OpenID identifier"
        ) { it: String ->
            XdOpenIDUserDetails.all()
                .query(XdOpenIDUserDetails::identifier.getDBName(XdOpenIDUserDetails::class).eq(it))
                .mapDistinct(XdOpenIDUserDetails::user)
        }

        query(
            "authName",
            userOpenIDNameQueryFieldValuePattern,
            "Users with the given name provided by OpenID"
        ) { it: String ->
            XdOpenIDUserDetails.all()
                .query(XdOpenIDUserDetails::fullName.getDBName(XdOpenIDUserDetails::class).eq(it))
                .mapDistinct(XdOpenIDUserDetails::user)
        }
    }
}

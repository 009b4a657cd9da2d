/*
 * Registers three search fields on base user details, and each answers only with OpenID-backed
 * details. "openID" and "authName" match the given value exactly against the stored identifier or
 * full name, while "avatar" keeps details whose avatar URL is set. All three filters are
 * registered once, in the init block, when the component is built.
 */
package jetbrains.jetpass.auth.module.openid.dnq.query

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Component

@Component
class OpenIDUserDetailsFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUserDetails>(XdBaseUserDetails) {

    init {
        query(
            "openID",
            QValue.value,
            "User details with given OpenID identifier",
            false
        ) {
            // Starts from every entity of the OpenID details type and compares the identifier,
            // addressed by its database property name, to the value, so only exact matches pass.
            getEntityType(XdOpenIDUserDetails::class).all()
                .query(XdOpenIDUserDetails::identifier.getDBName(XdOpenIDUserDetails::class).eq(it))
        }

        query(
            "authName",
            userOpenIDNameQueryFieldValuePattern,
            "User details with given name in OpenID",
            false
        ) {
            getEntityType(XdOpenIDUserDetails::class).all()
                .query(XdOpenIDUserDetails::fullName.getDBName(XdOpenIDUserDetails::class).eq(it))
        }

        queryHas(
            "avatar",
            "Has avatar"
        ) {
            // Details with a null avatar URL are dropped, so details without a picture never
            // match.
            getEntityType(XdOpenIDUserDetails::class).all()
                .query(XdOpenIDUserDetails::urlAvatar.ne(null))
        }
    }
}

/*
 * Supplies plugin-callable find-or-create helpers for users and projects met during an import.
 * Each first looks for an existing entity. If none is found, it flushes, builds one and hands it
 * to the "ringImporter" bean, whose returned entity is used. Afterwards it adjusts one field on
 * whichever entity it ended up with.
 */
package jetbrains.youtrack.imports.api

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.authentication.UserDataFactory
import jetbrains.charisma.persistent.defaultProjectTemplate
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.apache.commons.codec.digest.DigestUtils

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdUser.Companion.findOrCreate(login: String, email: String?, displayName: String?, banned: Boolean, userDataFactory: UserDataFactory?): XdUser {
    // logins shorter than 3 characters get a hash suffix
    val enlargedLogin = login.takeIf { it.length >= 3 } ?: "${login}_${DigestUtils.md5Hex(login).substring(0, 5)}"
    val fixedLogin = LoginUtils.fix(enlargedLogin)!!
    val user = findUser(fixedLogin) ?:
            run {
                flush()
                // The filter on the fixed login is applied again after the flush, so an existing
                // user with this login is reused rather than duplicated.
                val user = XdUser.findOrNew(XdUser.filter { it.login eq fixedLogin }) {
                    this.login = fixedLogin
                    this.email = email
                    this.password = PasswordGenerator.generate()
                    // A null or blank display name falls back to the login as passed in, not the
                    // fixed one.
                    this.fullName = displayName?.takeIf { it.isNotBlank() } ?: login
                }
                // Registration and user data apply only to a user created by this call.
                if (user.isNew) {
                    user.register()
                    userDataFactory?.createUserData()?.also { userData ->
                        DirectedAssociationSemantics.setToOne(userData, "user", user.entity);
                    }
                }
                (ServiceLocator.getBean("ringImporter") as RingImporter).importUser(user.entity).toXd<XdUser>().also { flush() }
            }
    // A user stays banned only if both the stored flag and the requested flag are true, so import
    // never bans an unbanned user.
    user.banned = user.banned && banned
    return user
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdProject.Companion.findOrCreate(externalId: String, name: String, key: String, description: String?, lead: XdUser): XdProject {
    // The external id is checked before the key; a project matching either is reused unchanged.
    val project = findByExternalId(externalId) ?: findByKey(key) ?: run {
        flush()
        val project = defaultProjectTemplate
                .getProjectBuilder()
                .withName(name)
                .withShortName(key)
                .withCreatedBy(lead.entity)
                .buildProject()
                .toXd<XdProject>()
        project.leader = lead
        project.description = description
        (ServiceLocator.getBean("ringImporter") as RingImporter).importProject(project.entity).toXd<XdProject>()

    }
    // An existing jiraId is kept; only an empty one takes the external id.
    if (project.jiraId.isNullOrEmpty()) project.jiraId = externalId
    flush()
    return project
}

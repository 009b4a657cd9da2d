/*
 * Turns one imported user JSON into a create, update or no-op command, deciding whether the user
 * already exists by ID, then by matching authentication details, then by a verified email.
 * importOne first normalises the JSON (drops unknown IDs, links details to stored ones, strips
 * invalid emails), then fills a blank name, picks a unique login for new users, test-reads a URL
 * avatar and merges VCS names for existing users. Warnings gathered along the way are merged into
 * one message carrying the most severe type. The Context from initContext records logins assigned
 * so far, so one instance must serve every importOne call of an import for logins to stay
 * distinct.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2detailsJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.importing.dto.json.MessageType
import jetbrains.jetpass.oauth2.rest.security.SecurityContext
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.UrlavatarJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.VcsUserNameJSON
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import mu.KLogging

class UserImporter(
        securityContext: SecurityContext
) : ItemImporter<User, UserJSON, XdBaseUser, JetPassUserDAO, UserImporter.Context>(securityContext, daoContainer.jetPassUserDAO) {

    /**
     * Minimal requirements for user's email address.
     * Emails of the details that don't match it are removed on import.
     */
    val emailRegex = EmailUtils.EMAIL_PATTERN

    /**
     * Used only by getGlobalProfileUrl to build the profile links shown in messages.
     */
    val urlDAO: UrlDAO by bean()

    override fun importOne(json: UserJSON, context: Context): ImportCommand<User, XdBaseUser> {
        // An ID with no stored user is cleared so the later detail and email lookups can still
        // attach this JSON to an existing user.
        if (json.id != null && dao.get(json.id!!) == null) {
            // Ring doesn't have imported user => remove user's ID from json.
            json.id = null
        }

        val warnings = mutableListOf<MessageJSON>()

        val userDetailsDAO = daoContainer.jetPassUserDetailsDAO

        json.details?.forEach { jsonDetail ->
            if (jsonDetail is CoreuserdetailsJSON) {
                // Core details get serviceJson as their origin service before resolveUserDetails
                // runs on them.
                jsonDetail.originService = serviceJson
            }

            // The first resolved detail decides the user when no ID is known yet, and the detail
            // adopts the stored detail's ID. Later matches adopt a detail ID only if the stored
            // detail belongs to that same user, so a detail owned by another user stays unlinked.
            userDetailsDAO.resolveUserDetails(jsonDetail)?.also { detail ->
                val user = detail.user
                if (json.id == null) {
                    json.id = user.id
                    jsonDetail.id = detail.id
                    info("User with the same credentials for [${detail.authModule.javaClass.simpleName}] is already known in Ring as [${getGlobalProfileUrl(user)} ${user.name}]").let { warnings.add(it) }
                } else {
                    if (json.id == user.id) {
                        jsonDetail.id = detail.id
                    }
                }

            }

            // Runs for every detail, matched or not, so an invalid address never reaches the
            // command.
            jsonDetail.removeEmailIfBroken(warnings)
        }

        // user has no id => search user by emails
        if (json.id == null) {
            json.id = legacyTransactional(isNew = true) {
                // The profile email comes first, then each detail's email in order. Only the first
                // verified address is searched, and only against verified contacts.
                val importedEmails = (sequenceOf(json.profile?.email) + (json.details ?: listOf()).asSequence().map { it.email }).filterNotNull()

                val email = importedEmails
                        .filter { it.isVerified ?: false }
                        .mapNotNull { it.email }
                        .firstOrNull()

                if (email != null) {
                    val contact = XdEmailContact.query(XdEmailContact::verified eq true).firstOrNull(XdEmailContact::email eq email)
                    contact?.user?.let {
                        val user = daoContainer.jetPassUserDAO.wrapEntity(it)
                        info("User with the same email <$email> is already known in Ring as [${getGlobalProfileUrl(user)} ${it.name}]").let { warnings.add(it) }
                        // Returns the owning user's uuid as the new json.id; the block yields null
                        // when nothing matches.
                        return@legacyTransactional it.uuid
                    }
                }

                null
            }
        }

        // Null means the user will be created; the steps below branch on this.
        val existingUser = json.id?.let { dao.get(it) }

        if (json.name.trimToNull() == null) {
            // The first detail yielding a name wins, e.g. an LDAP detail with userid "jdoe" and no
            // full name gives "jdoe".
            val name = json.details?.mapNotNull { it.resolveVisibleName() }?.firstOrNull()
            if (name != null) {
                warn("Visible name was blank. Changed it to [$name]").let { warnings.add(it) }
                json.name = name
            }
        }

        if (existingUser != null) {
            // user already exists => don't modify the login
            json.login = null
        } else {
            val originalLogin = json.login

            // Fallback chain: the JSON login, then the first login from details, then the name,
            // then "anon"; each candidate passes through LoginUtils.fix and is skipped when that
            // yields null.
            val loginBase = LoginUtils.fix(json.login.trimToNull())
                    ?: json.details?.mapNotNull { LoginUtils.fix(it.resolveLogin().trimToNull()) }?.firstOrNull()
                    ?: LoginUtils.fix(json.name)
                    ?: "anon"

            // first login that is neither taken in this import nor by another user
            val uniqueLogin = legacyTransactional {
                (sequenceOf(loginBase) + (1..10_000).asSequence().map { idx -> LoginUtils.increment(loginBase, idx) })
                        .first { login -> login !in context.usedLogins && !XdUser.isLoginUsed(login, json.id) }
            }
            // Recording the login here keeps later users of the same import from getting it before
            // this one is stored. If the base and all 10,000 increments are taken, Sequence.first
            // throws NoSuchElementException.
            context.usedLogins.add(uniqueLogin)

            json.login = uniqueLogin

            // Also warns when the original was null or only differed by surrounding whitespace,
            // since the comparison uses the raw value.
            if (uniqueLogin != originalLogin) {
                warn("Login was changed to [${json.login}]").let { warnings.add(it) }
            }
        }

        json.profile?.avatar?.let { avatar ->
            if (avatar is UrlavatarJSON) {
                // only checks that the avatar can be read, the transaction is rolled back
                legacyTransactional(isNew = false) { txn ->
                    avatar.avatarUrl?.let { fromDataURI(it) }?.let {
                        try {
                            // A RuntimeException from resizing drops the avatar with a warning
                            // instead of failing the whole import.
                            XdDataAvatar.resize(it)
                        } catch (t: RuntimeException) {
                            warnings.add(warn("Ignored invalid avatar. Reason: ${t.message}"))
                            json.profile?.avatar = null
                        }
                    }
                    // Reverted on every path, so nothing written while resizing is kept.
                    txn.revert()
                }
            }
        }

        json.vcsUserNames?.mapNotNull { it.name }?.let {
            // Only existing users are merged: stored names are kept and new ones appended without
            // duplicates, e.g. stored [a, b] plus imported [b, c] gives [a, b, c]. For new users
            // the list is left as sent.
            if (it.any() && existingUser != null) {
                val newVcsNames = (existingUser.vcsUserNames.map { vcsName -> vcsName.name } + it).distinct()
                json.vcsUserNames = newVcsNames.map { VcsUserNameJSON().apply { name = it } }
            }
        }


        return if (existingUser != null) {
            // A missing isBanned counts as false; a mismatch only warns, it doesn't stop the
            // update.
            if ((json.isBanned ?: false) != existingUser.isBanned) {
                warn("Ring user [${getGlobalProfileUrl(existingUser)} ${existingUser.name}] " + if (existingUser.isBanned) "is banned" else "isn't banned").let { warnings.add(it) }
            }

            val ringGuest = dao.getGuest()
            // When the JSON equals the guest from dao.getGuest(), a no-op command carrying only
            // the ID is returned, so the guest account is never updated.
            if (json == ringGuest) {
                // User is guest in Ring => just do nothing.
                ImportNopeCommand(ItemJSON().also { it.id = json.id }, warnings.mergeMessages())
            } else {
                // User is not guest in Ring => update it.
                ImportUpdateCommand(json, warnings.mergeMessages())
            }
        } else {
            // create
            ImportCreateCommand(json, warnings.mergeMessages())
        }
    }

    companion object : KLogging()

    /**
     * Null, empty or whitespace-only strings give null; anything else comes back trimmed.
     */
    private fun String?.trimToNull(): String? {
        return this?.trim().takeIf { !it.isNullOrEmpty() }
    }

    class Context : ItemImporter.Context {
        /**
         * Logins assigned earlier in the same import run, checked before the store is queried.
         */
        val usedLogins = hashSetOf<String>()
    }

    /**
     * Array position ranks severity from least to most, used by messageTypeComparator.
     */
    private val messageTypeOrder = arrayOf(MessageType.INFO, MessageType.WARNING, MessageType.ERROR)

    /**
     * A type missing from messageTypeOrder gets index -1 and ranks below INFO.
     */
    private val messageTypeComparator = Comparator<String> { a, b ->
        messageTypeOrder.indexOf(a).compareTo(messageTypeOrder.indexOf(b))
    }

    override fun initContext(): Context {
        return Context()
    }

    /**
     * Empty input gives null, so commands without warnings carry no message. Otherwise the type is
     * the most severe one, e.g. INFO and WARNING give WARNING, and the values are joined by
     * newlines with null values as empty lines.
     */
    private fun Iterable<MessageJSON>.mergeMessages(): MessageJSON? {
        return if (this.any())
            MessageJSON().also { message ->
                message.type = this.asSequence().map { it.type }.maxWith(messageTypeComparator)
                message.value = this.joinToString("\n") { it.value ?: "" }
            }
        else null
    }

    /**
     * The trimmed address must match emailRegex in full; blank addresses are left alone.
     */
    private fun DetailsJSON.removeEmailIfBroken(warnings: MutableList<MessageJSON>) {
        val email = email?.email.trimToNull()
        if (email != null && !email.matches(emailRegex)) {
            warnings.add(warn("Skipped invalid email [$email]."))
            this.email = null
        }
    }

    /**
     * Picks the name-bearing fields of each detail type; unlisted types give null.
     */
    private fun DetailsJSON.resolveVisibleName(): String? {
        return when (this) {
            is EmailuserdetailsJSON -> buildVisibleName(null, null, this.email, this.jabber)
            is LoginuserdetailsJSON -> buildVisibleName(null, this.login, this.email, this.jabber)

            is JbadetailsJSON -> buildVisibleName(this.fullName, this.login, this.email, null)
            is JiradetailsJSON -> buildVisibleName(this.fullName, this.login, this.email, null)
            is LdapdetailsJSON -> buildVisibleName(null, this.userid, this.email, null)
            is OpeniddetailsJSON -> buildVisibleName(this.fullName, null, this.email, null)
            is Oauth2detailsJSON -> buildVisibleName(this.fullName, null, this.email, null)
            is GoogledetailsJSON -> buildVisibleName(this.fullName, null, this.email, null)
            is GithubdetailsJSON -> buildVisibleName(this.fullName, null, this.email, null)
            else -> null
        }
    }

    /**
     * Priority is full name, then login, then the first capture group of emailRegex on the email,
     * then on the jabber address; blank candidates fall through to the next.
     */
    private fun buildVisibleName(fullName: String?, login: String?, email: EmailJSON?, jabber: JabberJSON?): String? {
        var name = fullName.trimToNull()
        if (name == null) {
            name = login.trimToNull()
        }
        if (name == null) {
            name = email?.email?.let { s -> emailRegex.matchEntire(s)?.groupValues?.get(1) }.trimToNull()
        }
        if (name == null) {
            name = jabber?.jabber?.let { s -> emailRegex.matchEntire(s)?.groupValues?.get(1) }.trimToNull()
        }

        return name
    }

    /**
     * Only detail types that carry a login or user ID give a value; the result is fixed and
     * trimmed by the caller.
     */
    private fun DetailsJSON.resolveLogin(): String? {
        return when (this) {
            is LoginuserdetailsJSON -> this.login
            is JbadetailsJSON -> this.login
            is JiradetailsJSON -> this.login
            is LdapdetailsJSON -> this.userid
            else -> null
        }
    }

    /**
     * The builder thread context is opened for the URL lookup and closed in finally even when the
     * lookup throws.
     */
    private fun getGlobalProfileUrl(user: User): String {
        BuilderThreadContext.initNonLocalBuilderThreadContext()
        try {
            return urlDAO.getUserProfileUrl(user)
        } finally {
            BuilderThreadContext.close()
        }
    }
}

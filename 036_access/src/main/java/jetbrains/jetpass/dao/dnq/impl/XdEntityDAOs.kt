/*
 * Maps each stored kind of the user model (users, groups, user details, services, projects,
 * project roles and roles) to its API item and writes items back. XdEntityDAO gives every DAO
 * lookup by uuid, a list filtered by read permission, and a creation check against its
 * EntitySecurity, while each subclass supplies wrapEntity, createEntity and updateEntity. Updates
 * are partial: a null field in the item leaves the stored value alone, and set-valued fields are
 * brought to exactly the given set by removing extra members and adding missing ones. DAOs that
 * wrap other kinds take the other DAO or security as a function and call it on each use. Most
 * methods run inside legacyTransactional; resolve and projectOf rely on the caller's transaction.
 */
package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.JetPassProjectDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.dao.dnq.api.security.EntitySecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.ServiceImpl
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl
import jetbrains.jetpass.pojo.api.authority.ProfileImpl
import jetbrains.jetpass.pojo.api.authority.UserGroupImpl
import jetbrains.jetpass.pojo.api.authority.UserImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.security.PermissionImpl
import jetbrains.jetpass.pojo.api.security.ProjectImpl
import jetbrains.jetpass.pojo.api.security.ProjectRoleImpl
import jetbrains.jetpass.pojo.api.security.RoleImpl
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.addRole
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import java.util.Calendar

/**
 * The DAO of the entities of one type: finds them by their uuid, lists the ones the principal may
 * read, and checks creation against [security] in the item's project.
 */
abstract class XdEntityDAO<I : IdItem, XD : XdUUIDObject>(
        private val entityType: XdUUIDObjectNaturalEntityType<XD>,
        override val security: EntitySecurity<XD>
) : JetPassMutableDAO<I, XD> {

    /**
     * An entity the principal may not read comes back as null, just like an unknown id, so callers
     * cannot tell the two apart.
     */
    override fun get(id: String): I? = legacyTransactional { resolve(id, true)?.let { wrapEntity(it) } }

    /**
     * With checkRead false the entity is returned whatever the principal may do; addRole passes
     * true, so a group the caller cannot read is reported as not found.
     */
    override fun resolve(id: String, checkRead: Boolean): XD? {
        val xd = entityType.resolve(id) ?: return null
        return if (checkRead && !security.canRead(xd)) null else xd
    }

    /**
     * Loads every entity of the type and asks canRead for each one, so the cost grows with the
     * whole table, not with the result; every access builds a new list.
     */
    override val allItems: List<I>
        get() = legacyTransactional {
            entityType.all().asSequence().filter { security.canRead(it) }.map { wrapEntity(it) }.toList()
        }

    /**
     * The project comes from projectOf; for DAOs that keep the default it is null, so under
     * PrincipalSecurity only a role in the global project allows the creation.
     */
    override fun assertCreatable(item: I): Unit = legacyTransactional {
        if (!security.canCreate(projectOf(item))) {
            throw SecurityViolationException("Creation of ${item.javaClass.simpleName} is not permitted")
        }
    }

    /** The project the item is to be created in; null: globally. */
    protected open fun projectOf(item: I): XdProject? = null
}

/** The value the field must have, or a [FieldException] naming the field. */
internal fun <T : Any> required(value: T?, field: String): T =
        value ?: throw FieldException(field, "The $field is required")

/**
 * Zero stands for an unset time and gives null; any other value, for example 1000, gives a
 * Calendar in the default time zone set to 1000 ms after the epoch.
 */
internal fun Long.toCalendar(): Calendar? =
        if (this == 0L) null else Calendar.getInstance().also { it.timeInMillis = this }

internal fun XdEmailContact.toEmailContact(): EmailContactImpl = EmailContactImpl(email, verified)

/** The users; the guest is one of them. */
class XdUserDAO(security: EntitySecurity<XdBaseUser>) : XdEntityDAO<User, XdBaseUser>(XdBaseUser, security), JetPassUserDAO {

    // The guest is taken from XdRoots rather than searched for, and it is wrapped without a read
    // check; a store with no guest gives ItemNotFoundException.
    override fun getGuest(): User = legacyTransactional {
        wrapEntity(XdRoots.guest ?: throw ItemNotFoundException("There is no guest user"))
    }

    // The guest flag comes from the entity's class, a last access time of 0 becomes null through
    // toCalendar, and of the profile only the e-mail contact is copied.
    override fun wrapEntity(xd: XdBaseUser): User = legacyTransactional {
        UserImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setLogin(xd.login)
            setBanned(xd.banned)
            setBanReason(xd.banReason)
            setGuest(xd is XdGuestUser)
            setLastAccessTime(xd.lastAccessTime.toCalendar())
            setProfile(ProfileImpl().apply { setEmail(xd.profile.email?.toEmailContact()) })
        }
    }

    // Only the login is taken from the item here: it must be present (FieldException otherwise)
    // and unused by any user, since no user id is excluded from the check.
    override fun createEntity(item: User): XdBaseUser = legacyTransactional {
        val login = required(item.login, "login")
        checkLoginFree(login, null)
        XdUser.new(login)
    }

    // The uniqueness check runs only when the login actually changes, excludes this user's own
    // uuid, and comes before the assignment, so a clash leaves the stored login as it was.
    override fun updateEntity(xd: XdBaseUser, item: User): Unit = legacyTransactional {
        item.login?.let {
            if (it != xd.login) {
                checkLoginFree(it, xd.uuid)
                xd.login = it
            }
        }
        item.name?.let { xd.visibleName = it }
        item.isBanned?.let { xd.banned = it }
        item.banReason?.let { xd.banReason = it }
        // An address is written only when the item's profile carries one; a missing verified flag
        // counts as false.
        item.profile?.email?.let { email ->
            email.email?.let { xd.profile.createOrUpdateEmail(it, email.isVerified ?: false) }
        }
    }

    // The exception names the field "login" and carries a code the client can match on.
    private fun checkLoginFree(login: String, exceptUserId: String?) {
        if (XdUser.isLoginUsed(login, exceptUserId)) {
            throw NotUniqueFieldException("login", "Login $login is already in use").apply { code = "hub-auth-login-used" }
        }
    }
}

/** The user groups. */
class XdUserGroupDAO(
        security: EntitySecurity<XdBaseUserGroup>,
        private val projectRoleSecurity: () -> EntitySecurity<XdProjectRole>,
        private val projectRoleDAO: () -> JetPassMutableDAO<ProjectRole, XdProjectRole>
) : XdEntityDAO<UserGroup, XdBaseUserGroup>(XdBaseUserGroup, security), JetPassUserGroupDAO {

    /**
     * The all-users flag is decided by the entity's class, not by a stored property.
     */
    override fun wrapEntity(xd: XdBaseUserGroup): UserGroup = legacyTransactional {
        UserGroupImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setDescription(xd.description)
            setAllUsers(xd is XdAllUsersGroup)
        }
    }

    /**
     * The group's creation is checked in the item's project; an item without a project, or with an
     * id that resolves to nothing, is checked as a global creation.
     */
    override fun projectOf(item: UserGroup): XdProject? = item.project?.id?.let { XdProject.resolve(it) }

    /**
     * Only the name is read from the item, and it is required.
     */
    override fun createEntity(item: UserGroup): XdBaseUserGroup = legacyTransactional {
        XdUserGroup.new(required(item.name, "name"))
    }

    override fun updateEntity(xd: XdBaseUserGroup, item: UserGroup): Unit = legacyTransactional {
        item.name?.let { xd.name = it }
        item.description?.let { xd.description = it }
        // Every listed user must resolve before any membership changes, so one unknown id aborts
        // the whole update; then current {a, b} and wanted {b, c} remove a, add c and leave b
        // alone. An empty list removes every member; a null list keeps them.
        item.ownUsers?.let { users ->
            val wanted = users.map { user -> XdBaseUser.resolve(user.id) ?: throw ItemNotFoundException("There is no user with id ${user.id}") }.toSet()
            val current = xd.users.asSequence().toSet()
            (current - wanted).forEach { xd.users.remove(it) }
            (wanted - current).forEach { xd.users.add(it) }
        }
    }

    /**
     * Scans the groups in store order and returns the first with exactly this name
     * (case-sensitive) that the principal may read; same-named groups it may not read are skipped,
     * not reported.
     */
    override fun getFirstByName(name: String): UserGroup? = legacyTransactional {
        XdBaseUserGroup.all().asSequence().firstOrNull { it.name == name && security.canRead(it) }?.let { wrapEntity(it) }
    }

    /**
     * Checks run in order: the group must be readable, the project and role must be given
     * (FieldException) and must exist (ItemNotFoundException), and only then is the right to
     * create project roles in that project asked; the new role is wrapped by the project-role DAO.
     */
    override fun addRole(groupId: String, projectRole: ProjectRole): ProjectRole = legacyTransactional {
        val group = resolve(groupId, true) ?: throw ItemNotFoundException("There is no user group with id $groupId")
        val project = XdProject.resolve(required(projectRole.project, "project").id)
                ?: throw ItemNotFoundException("There is no project with id ${projectRole.project.id}")
        val role = XdRole.resolve(required(projectRole.role, "role").id)
                ?: throw ItemNotFoundException("There is no role with id ${projectRole.role.id}")
        if (!projectRoleSecurity().canCreate(project)) {
            throw SecurityViolationException("Giving roles in ${project.presentation} is not permitted")
        }
        projectRoleDAO().wrapEntity(group.addRole(project, role))
    }
}

/** The user details: how the users log in with each auth module. */
class XdUserDetailsDAO(
        security: EntitySecurity<XdBaseUserDetails>,
        private val userDAO: () -> JetPassUserDAO,
        private val authModuleDAO: () -> JetPassMutableDAO<jetbrains.jetpass.api.authority.module.AuthModule, XdAuthModule>
) : XdEntityDAO<UserDetails, XdBaseUserDetails>(XdBaseUserDetails, security), JetPassUserDetailsDAO {

    /**
     * The user and the auth module are wrapped by the other DAOs, fetched on each call; details
     * without a module leave the module and its name unset.
     */
    override fun wrapEntity(xd: XdBaseUserDetails): UserDetails = legacyTransactional {
        BaseUserDetailsImpl().apply {
            setId(xd.uuid)
            setUser(userDAO().wrapEntity(xd.user))
            xd.authModule?.let {
                setAuthModule(authModuleDAO().wrapEntity(it))
                setAuthModuleName(it.name)
            }
            setEmail(xd.email?.toEmailContact())
        }
    }

    /**
     * The stored details with the id of the given ones; without an id, the login details of the
     * same auth module with the same login (ignoring case).
     */
    override fun resolveUserDetails(details: DetailsJSON): UserDetails? = legacyTransactional {
        // The id wins; an id that resolves to nothing falls back to the login lookup as well.
        val byId = details.id?.let { XdBaseUserDetails.resolve(it) }
        val found = byId ?: if (details is LoginuserdetailsJSON) {
            // A missing or unknown module id passes null as the module to the login lookup.
            val module = details.authModule?.id?.let { XdAuthModule.resolve(it) }
            details.login?.let { XdLoginUserDetails.find(it, module) }
        } else null
        // Null when neither the id nor the login matched.
        found?.let { wrapEntity(it) }
    }

    /** User details are made by their auth module when its users log in or register. */
    override fun createEntity(item: UserDetails): XdBaseUserDetails =
            throw DataWriteException("User details are made by their auth module, not from an item")

    /** Writes the e-mail address of the details. */
    override fun updateEntity(xd: XdBaseUserDetails, item: UserDetails): Unit = legacyTransactional {
        // The address is passed as the item holds it; a missing verified flag counts as false.
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified ?: false) }
    }
}

/** The services registered with the user service, with the permissions they define and the default roles they give. */
class XdServiceDAO(security: EntitySecurity<XdService>) : XdEntityDAO<Service, XdService>(XdService, security) {

    /**
     * Only these fields are filled in; the secret, permissions and default roles that updateEntity
     * writes are not read back into the item.
     */
    override fun wrapEntity(xd: XdService): Service = legacyTransactional {
        ServiceImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setKey(xd.key)
            setApplicationName(xd.applicationName)
            setHomeUrl(xd.homeUrl)
            setTrusted(xd.trusted)
            setIconUrl(xd.iconURI)
            setRedirectUris(xd.redirectURIs)
        }
    }

    /**
     * The name is required; the home URL may be null.
     */
    override fun createEntity(item: Service): XdService = legacyTransactional {
        XdService.new(required(item.name, "name"), item.homeUrl)
    }

    /**
     * Each permission and default role listed in the item is created or updated by key; stored
     * ones the item does not list are left in place.
     */
    override fun updateEntity(xd: XdService, item: Service): Unit = legacyTransactional {
        item.name?.let { xd.name = it }
        item.key?.let { xd.key = it }
        item.applicationName?.let { xd.applicationName = it }
        item.homeUrl?.let { xd.homeUrl = it }
        item.isTrusted?.let { xd.trusted = it }
        item.iconUrl?.let { xd.iconURI = it }
        item.redirectUris?.let { xd.redirectURIs = it.toList() }
        item.secret?.let { xd.setSecret(it) }
        item.permissions?.forEach { permission -> updatePermission(xd, permission) }
        item.defaultRoles?.forEach { role -> updateDefaultRole(xd, role) }
    }

    /** The permission the service defines (by key; made if new; null service: the user service's own). */
    private fun updatePermission(xd: XdService, permission: Permission): XdPermission {
        // The key is required and is looked up among all stored permissions; a new one belongs to
        // this service, or to no service when this is the root service.
        val key = required(permission.key, "key")
        val stored = XdPermission.all().asSequence().firstOrNull { it.key == key }
                ?: XdPermission.new { this.key = key; service = if (xd is XdRootService) null else xd }
        // An existing permission keeps its name and description unless the item gives new ones.
        permission.name?.let { stored.name = it }
        permission.description?.let { stored.description = it }
        return stored
    }

    /** The default role the service gives its users (by key; made if new), with exactly the permissions it lists. */
    private fun updateDefaultRole(xd: XdService, role: Role) {
        // A new default role also needs a name (FieldException otherwise); an existing one keeps
        // its name unless one is given.
        val key = required(role.key, "key")
        val stored = XdDefaultRole.all().asSequence().firstOrNull { it.key == key }
                ?: XdDefaultRole.new { this.key = key; name = required(role.name, "name"); service = xd }
        role.name?.let { stored.name = it }
        role.description?.let { stored.description = it }
        // Each listed permission is first created or updated through updatePermission, then the
        // role's set is made equal to them: stored {p1, p2} and listed {p2, p3} make p3 if new,
        // remove p1 and add p3.
        role.permissions?.let { permissions ->
            val wanted = permissions.map { updatePermission(xd, it) }.toSet()
            val current = stored.permissions.asSequence().toSet()
            (current - wanted).forEach { stored.permissions.remove(it) }
            (wanted - current).forEach { stored.permissions.add(it) }
        }
    }
}

/** The projects; the global one holds the roles given for the whole service. */
class XdProjectDAO(security: EntitySecurity<XdProject>) : XdEntityDAO<Project, XdProject>(XdProject, security), JetPassProjectDAO {

    /**
     * The global project comes from XdRoots and is wrapped without a read check.
     */
    override val global: Project get() = legacyTransactional { wrapEntity(XdRoots.globalProject) }

    override fun wrapEntity(xd: XdProject): Project = legacyTransactional {
        ProjectImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setKey(xd.key)
            setDescription(xd.description)
            setArchived(xd.archived)
            setGlobal(xd is XdGlobalProject)
        }
    }

    /**
     * Both the name and the key are required.
     */
    override fun createEntity(item: Project): XdProject = legacyTransactional {
        XdProject.new(required(item.name, "name"), required(item.key, "key"))
    }

    /**
     * Only the fields the item sets are written; null leaves the stored value.
     */
    override fun updateEntity(xd: XdProject, item: Project): Unit = legacyTransactional {
        item.name?.let { xd.name = it }
        item.key?.let { xd.key = it }
        item.description?.let { xd.description = it }
        item.isArchived?.let { xd.archived = it }
    }
}

/** The roles given in projects to users, groups, teams and services. */
class XdProjectRoleDAO(
        security: EntitySecurity<XdProjectRole>,
        private val projectDAO: () -> JetPassProjectDAO,
        private val roleDAO: () -> JetPassMutableDAO<Role, XdRole>
) : XdEntityDAO<ProjectRole, XdProjectRole>(XdProjectRole, security) {

    /**
     * The project and role are wrapped by their own DAOs, fetched on each call.
     */
    override fun wrapEntity(xd: XdProjectRole): ProjectRole = legacyTransactional {
        ProjectRoleImpl().apply {
            setId(xd.uuid)
            setProject(projectDAO().wrapEntity(xd.project))
            setRole(roleDAO().wrapEntity(xd.role))
        }
    }

    /**
     * A project role's creation is checked in the project the role is to be given in; no project
     * or an unknown id means a global check.
     */
    override fun projectOf(item: ProjectRole): XdProject? = item.project?.id?.let { XdProject.resolve(it) }

    /** The role in the project, given to the item's owner if it names one. */
    override fun createEntity(item: ProjectRole): XdProjectRole = legacyTransactional {
        val project = resolveProject(required(item.project, "project"))
        val role = resolveRole(required(item.role, "role"))
        val owner = item.owner?.let { resolveHolder(it) }
        owner?.addRole(project, role) ?: XdProjectRole.new(project, role)
    }

    /**
     * Moves the role to another project or role; the holder is not changed here.
     */
    override fun updateEntity(xd: XdProjectRole, item: ProjectRole): Unit = legacyTransactional {
        item.project?.let { xd.project = resolveProject(it) }
        item.role?.let { xd.role = resolveRole(it) }
    }

    private fun resolveProject(project: Project): XdProject =
            XdProject.resolve(project.id) ?: throw ItemNotFoundException("There is no project with id ${project.id}")

    private fun resolveRole(role: Role): XdRole =
            XdRole.resolve(role.id) ?: throw ItemNotFoundException("There is no role with id ${role.id}")

    /**
     * The first kind whose resolve finds the id wins, tried as user, group, service, then team;
     * the cast gives the elvis chain one common type.
     */
    private fun resolveHolder(holder: AuthorityHolder): XdRoleHolder =
            XdBaseUser.resolve(holder.id) as XdRoleHolder?
                    ?: XdBaseUserGroup.resolve(holder.id)
                    ?: XdService.resolve(holder.id)
                    ?: XdProjectTeam.resolve(holder.id)
                    ?: throw ItemNotFoundException("There is no user, group, team or service with id ${holder.id}")
}

/** The roles and their permissions. */
class XdRoleDAO(security: EntitySecurity<XdRole>) : XdEntityDAO<Role, XdRole>(XdRole, security) {

    /**
     * Each permission is copied as a plain item, in the order the entity's link yields them.
     */
    override fun wrapEntity(xd: XdRole): Role = legacyTransactional {
        RoleImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setKey(xd.key)
            setDescription(xd.description)
            setPermissions(xd.permissions.asSequence().map { permission ->
                PermissionImpl().apply {
                    setId(permission.uuid)
                    setName(permission.name)
                    setKey(permission.key)
                    setDescription(permission.description)
                }
            }.toList())
        }
    }

    /**
     * The key must be unique among all roles, checked by scanning every role; the name is required
     * too.
     */
    override fun createEntity(item: Role): XdRole = legacyTransactional {
        val key = required(item.key, "key")
        if (XdRole.all().asSequence().any { it.key == key }) {
            throw NotUniqueFieldException("key", "Role key $key is already in use")
        }
        XdRole.new(key, required(item.name, "name"))
    }

    /** Writes the name, key and description, and the permissions (found by id, else by key). */
    override fun updateEntity(xd: XdRole, item: Role): Unit = legacyTransactional {
        item.name?.let { xd.name = it }
        item.key?.let { xd.key = it }
        item.description?.let { xd.description = it }
        // Each permission is found by id first, else by key; one unknown permission aborts before
        // any change, and then the role's set is made equal to the found ones, as for group
        // members.
        item.permissions?.let { permissions ->
            val wanted = permissions.map { permission ->
                permission.id?.let { XdPermission.resolve(it) }
                        ?: XdPermission.all().asSequence().firstOrNull { it.key == permission.key }
                        ?: throw ItemNotFoundException("There is no permission ${permission.id ?: permission.key}")
            }.toSet()
            val current = xd.permissions.asSequence().toSet()
            (current - wanted).forEach { xd.permissions.remove(it) }
            (wanted - current).forEach { xd.permissions.add(it) }
        }
    }
}

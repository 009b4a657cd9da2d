package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A permission: the right to do one operation on one kind of entity, known by its [key]. */
class XdPermission(entity: Entity) : XdUUIDObject(entity) {
    var key: String by xdRequiredStringProp(trimmed = true)

    /** The service that defines the permission; null for the permissions of the user service. */
    var service: XdService? by xdLink0_1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    var name: String by xdRequiredStringProp(trimmed = true)
    var description: String? by xdStringProp()

    override val presentation: String get() = name

    companion object : XdUUIDObjectNaturalEntityType<XdPermission>("JPPermission")
}

/** A named set of permissions, given to users and groups in a project. */
open class XdRole(entity: Entity) : XdUUIDObject(entity) {
    var key: String by xdRequiredStringProp(unique = true, trimmed = true)
    var name: String by xdRequiredStringProp(trimmed = true)
    var description: String? by xdStringProp()
    val permissions: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission, onTargetDelete = OnDeletePolicy.CLEAR)

    override val presentation: String get() = name

    fun hasPermission(permissionKey: String): Boolean = permissions.asSequence().any { it.key == permissionKey }

    companion object : XdUUIDObjectNaturalEntityType<XdRole>("JPRole") {
        fun new(key: String, name: String): XdRole = new {
            this.key = key
            this.name = name
        }
    }
}

/** A project of the service: the scope its roles are given in. */
open class XdProject(entity: Entity) : XdUUIDObject(entity) {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** The short key of the project. */
    var key: String by xdRequiredStringProp(trimmed = true)

    /** The users and groups that work on the project. */
    val team: XdProjectTeam by xdChild1(XdProjectTeam::project)
    var description: String? by xdStringProp()
    var archived: Boolean by xdBooleanProp()

    override val presentation: String get() = name

    /** Fills a new project: its name, key and (empty) team. */
    fun init(name: String, key: String) {
        this.name = name
        this.key = key
        val project = this
        XdProjectTeam.new { this.project = project }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdProject>("JPProject") {
        fun new(name: String, key: String): XdProject = new { init(name, key) }
    }
}

/** The users and groups that work on a project; roles given to the team apply to them. */
class XdProjectTeam(entity: Entity) : XdUUIDObject(entity), XdRoleHolder {
    var project: XdProject by xdParent(XdProject::team)
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser, onTargetDelete = OnDeletePolicy.CLEAR)
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    override val projectRoles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override val presentation: String get() = "${project.name} team"

    companion object : XdUUIDObjectNaturalEntityType<XdProjectTeam>("JPProjectTeam")
}

/** A role a service registers, which it gives its users by default. */
class XdDefaultRole(entity: Entity) : XdRole(entity) {
    var service: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdUUIDObjectNaturalEntityType<XdDefaultRole>("JPDefaultRole")
}

/** Something a service keeps for a user or project (e.g. a YouTrack project), known by its key in the service. */
class XdResource(entity: Entity) : XdUUIDObject(entity) {
    var key: String by xdRequiredStringProp(trimmed = true)
    var name: String? by xdStringProp(trimmed = true)
    var homeUrl: String? by xdStringProp(trimmed = true)
    var service: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)
    var project: XdProject? by xdLink0_1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override val presentation: String get() = name ?: key

    companion object : XdUUIDObjectNaturalEntityType<XdResource>("JPResource")
}

/** The project that stands for the whole service: roles given in it apply everywhere. */
class XdGlobalProject(entity: Entity) : XdProject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGlobalProject>("JPGlobalProject")
}

/** A role given in a project. */
class XdProjectRole(entity: Entity) : XdUUIDObject(entity) {
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override val presentation: String get() = "${role.name} in ${project.name}"

    companion object : XdUUIDObjectNaturalEntityType<XdProjectRole>("JPProjectRole") {
        fun new(project: XdProject, role: XdRole): XdProjectRole = new {
            this.project = project
            this.role = role
        }
    }
}

/** Something roles can be given to: a user, a group, a service. */
interface XdRoleHolder {
    val projectRoles: XdMutableQuery<XdProjectRole>
}

/** Gives the role in the project, unless it is given already. */
fun XdRoleHolder.addRole(project: XdProject, role: XdRole): XdProjectRole =
        projectRoles.asSequence().firstOrNull { it.project == project && it.role == role }
                ?: XdProjectRole.new(project, role).also { projectRoles.add(it) }

/** Takes the role in the project away. */
fun XdRoleHolder.removeRole(project: XdProject, role: XdRole) {
    projectRoles.asSequence().filter { it.project == project && it.role == role }.toList().forEach { it.delete() }
}

/** A group of users; roles given to the group apply to its members. */
abstract class XdBaseUserGroup(entity: Entity) : XdUUIDObject(entity), XdRoleHolder {
    var name: String by xdRequiredStringProp(trimmed = true)
    var description: String? by xdStringProp()
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser, onTargetDelete = OnDeletePolicy.CLEAR)
    override val projectRoles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** True if the user is a member of the group. */
    open fun hasMember(user: XdBaseUser): Boolean = users.asSequence().any { it == user }

    override val presentation: String get() = name

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserGroup>("JPBaseUserGroup") {
        /** The groups the user is a member of. */
        fun of(user: XdBaseUser): List<XdBaseUserGroup> = all().asSequence().filter { it.hasMember(user) }.toList()
    }
}

/** A group of users listed one by one. */
class XdUserGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserGroup>("JPUserGroup") {
        fun new(name: String): XdUserGroup = new { this.name = name }
    }
}

/** The group every registered user is a member of. */
class XdAllUsersGroup(entity: Entity) : XdBaseUserGroup(entity) {
    override fun hasMember(user: XdBaseUser): Boolean = user is XdUser

    companion object : XdUUIDObjectNaturalEntityType<XdAllUsersGroup>("JPAllUsersGroup")
}

/** The roles the holder has in the projects, its own and those of the groups it is a member of. */
fun XdBaseUser.allProjectRoles(): Sequence<XdProjectRole> =
        projectRoles.asSequence() + XdBaseUserGroup.of(this).asSequence().flatMap { it.projectRoles.asSequence() }

/** True if the user has the permission in the global project. */
fun XdBaseUser.hasGlobalPermission(permissionKey: String): Boolean =
        allProjectRoles().any { it.project is XdGlobalProject && it.role.hasPermission(permissionKey) }

/** The key of the permission that makes a user a service administrator. */
val ADMIN_PERMISSION_KEY: String get() = BuiltinPermission.lowLevelJetPassAdminPermissionKey

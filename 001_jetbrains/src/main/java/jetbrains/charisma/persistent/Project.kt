/*
 * Represents a project as a REST resource over a stored entity, with most detail properties hidden
 * by securityFilter unless the logged-in user may read or update the project. Callers resolve a
 * project reference through the companion's find, by id first and then by short name. updateFrom
 * copies the supplied properties from an incoming Project, resolves the leader to a stored user,
 * rewrites custom field ordinals and sets or clears the icon. canAccess, canUpdate and canDelete
 * decide visibility and editing from the security service and project permissions.
 */
package jetbrains.charisma.persistent

import com.intellij.hub.core.data.uri.DataURI
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import javax.ws.rs.NotFoundException
import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectFieldsResourceFactory
import jetbrains.charisma.persistence.customfields.wrapProjectCustomField
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.globalSettings.SmtpFromDelegate
import jetbrains.charisma.persistent.sortOrder.ProjectSortOrder
import jetbrains.charisma.ring.ProjectUuidDelegate
import jetbrains.charisma.ring.ringDataStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.findEntityById
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class Project : IssueFolder(), Secured {
    /**
     * Sorting of this folder is delegated to a ProjectSortOrder built from the folder and the
     * optional subquery.
     */
    protected override fun getOrder(folder: IssueFolder, subQuery: String?): ProjectSortOrder {
        return ProjectSortOrder(folder, subQuery)
    }

    companion object {

        /**
         * The second argument is ignored, so a filtered property depends only on
         * canAccessDetailedInformation for that project.
         */
        val securityFilter: (Project, Any?) -> Boolean = { project, _ -> project.canAccessDetailedInformation() }
        val fromEmailDelegate = SmtpFromDelegate<Project>("fromEmail", "fromPersonal", true)
        val hubUuidDelegate = ProjectUuidDelegate()

        /**
         * An id takes priority: when it is provided, shortName is not consulted. Without an id,
         * the first project whose shortName matches is wrapped. With neither an id nor a
         * shortName, or with no match, NotFoundException is thrown.
         */
        fun find(project: Project): Project {
            if (project.provides(Project::id)) {
                return project.find() as Project
            }
            val result = if (project.provides(Project::shortName)) {
                XdProject.query(XdProject::shortName eq project.shortName).firstOrNull()
                        ?.let { XodusDatabase.wrap(Project::class.java, it.entity) as Project }
            } else {
                null
            }
            return result ?: throw NotFoundException("Project was not found")
        }

        fun findById(id: String): Project? = findEntityById(Project::class.java, id) as Project?
    }

    var startingNumber: Long by delegate()
    var shortName: String? by string()
    var description: String? by string().filter(securityFilter)
    var leader: User? by directed(User::class).filter(securityFilter)
    var createdBy: User? by directed(User::class).filter(securityFilter)

    override var issues: Collection<Issue> by child_many(Issue::class, Issue::project).resource(ProjectIssues).filter(reportedIssuesChildFilter())

    /**
     * Targets are wrapped through this project's wrapProjectCustomField instead of the default
     * wrapping, and the opposite link is named "project".
     */
    var fields: Collection<ProjectCustomField> by child_collection(ProjectCustomField::class, "project") { source, name, oppositeName, type ->
        object : ChildDatabaseEntities<Project, ProjectCustomField>(source, name, oppositeName, type) {
            override fun wrapTarget(type: KClass<out ProjectCustomField>, entity: Entity): ProjectCustomField {
                return this@Project.wrapProjectCustomField(entity)
            }
        }
    }.resource(ProjectFieldsResourceFactory).filter(securityFilter)
    /**
     * The value is produced by projectUsagesProvider for this project and exposed as an iterable
     * resource.
     */
    open val usages: Iterable<ProjectUsage> by readOnlyDelegate { projectUsagesProvider.getProjectUsages(this) }
                                         .resource(IterableValueResourceFactory()).filter(securityFilter)
    var archived: Boolean by boolean().filter(securityFilter)


    var fromEmail: String by nullableDelegate { fromEmailDelegate }.filter(securityFilter)

    var ringId: String? by nullableDelegate<_, String> { hubUuidDelegate }

    /**
     * The cast assumes the entity's store is a TransientEntityStoreImpl; any other store type
     * raises ClassCastException.
     */
    override val mpsClass: ProjectImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ProjectImpl::class.java) as ProjectImpl


    fun getXdEntity() = entity.toXd<XdProject>()
    open var icon: String? by string().filter(securityFilter)

    open val iconUrl by readOnlyDelegate { ringDataStore.getProjectIconUrl(entity) }.filter(securityFilter)

    open val defaultIconUrl by readOnlyDelegate { ringDataStore.getProjectDefaultIconUrl(entity) }.filter(securityFilter)

    open val hubResourceId by readOnlyDelegate { ringDataStore.getProjectResourceId(entity) }.filter(securityFilter)

    open val plugins: ProjectPlugins by readOnlyDelegate(SingleValueResourceFactory()) { ProjectPlugins(this) }

    /**
     * The base class is updated first, then each listed property is passed to apply in turn.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)


        this.apply(that, Project::name)
        this.apply(that, Project::shortName)
        this.apply(that, Project::description)
        this.apply(that, Project::fromEmail)
        this.apply(that, Project::ringId)

        // The incoming leader is replaced by the stored user found through User.find, not taken as
        // given.
        this.apply(that, Project::leader)
        { it.leader?.let { leader -> User.find(leader) } }
        this.apply(that, Project::archived)

        // Only incoming fields that provide both id and ordinal are used, and a found field that
        // is not among this project's fields is skipped. For example, two fields of this project
        // sent with ordinals 0 and 1 get those ordinals and fieldsSorted is set; if none match,
        // the flag is left unchanged.
        if (that is Project && that.provides(Project::fields)) {
            var updated = false
            for (field in that.fields) {
                if (field.provides(ProjectCustomField::id) && field.provides(ProjectCustomField::ordinal)) {
                    val customField = field.find() as ProjectCustomField
                    if (customField in fields) {
                        customField.ordinal = field.ordinal
                        updated = true
                    }
                }
            }
            if (updated) {
                // remember that the field order was set explicitly
                PrimitiveAssociationSemantics.set(entity, "fieldsSorted", true, Boolean::class.javaObjectType)
            }
        }

        // The icon is touched only when the incoming project provides it: null clears it, and any
        // other string is parsed as a DataURI and stored.
        if (that is Project && that.provides(Project::icon)) {
            if (that.icon == null) {
                entity.toXd<XdProject>().icon = null
            } else  {
                entity.toXd<XdProject>().setIcon(DataURI(that.icon))
            }
        }
    }

    /**
     * Read access is granted by READ_ISSUE or CREATE_ISSUE in this project, falling back to
     * detailed access.
     */
    override fun canAccess(): Boolean {
        val user = loggedInUser.toXd<XdUser>()
        return user.hasPermissionInProject(Permission.READ_ISSUE, entity.toXd<XdProject>()) ||
                user.hasPermissionInProject(Permission.CREATE_ISSUE, entity.toXd<XdProject>()) ||
                canAccessDetailedInformation()
    }

    fun canAccessDetailedInformation(): Boolean {
        // Detailed access needs READ on the persistent class for this entity, or update rights on
        // the project.
        return mpsClass.isAccessible(Operation.READ, loggedInUser, entity) || canUpdate()
    }

    override fun canUpdate(): Boolean {
        // The project set is requested for UPDATE_PROJECT; a null result counts as no permission.
        return security.getProjects(loggedInUser, Permission.UPDATE_PROJECT, true)?.contains(entity) ?: false
    }

    override fun canDelete(): Boolean {
        // DELETE_PROJECT is checked for the user without passing this project.
        return security.hasPermission(loggedInUser, Permission.DELETE_PROJECT)
    }

    /**
     * The getter has no backing field, so every read builds a new query string for this project's
     * entity.
     */
    override val query: String?
        get() = queryBuilderProvider.createBuilder().appendProject(entity).toQuery()
}

/*
 * Serves the filterFields REST collection. getAll reads query parameters and fetches the filter
 * fields the logged-in user can access for the requested types. It then resolves each "fld" id to
 * a folder or project entity. Only fields whose usage matches those entities are kept, under
 * either the "contains" rule or the default all-of rule.
 */
package jetbrains.charisma.keyword

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo
import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.get
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlin.sequences.Sequence
import kotlinx.dnq.toXd

@Produces("application/json")
@RestInternal
@Path("filterFields")
class FilterFieldsResource : SequenceGetter<FilterField> {

    @Context
    private lateinit var args: UriInfo

    override fun getAll(): Sequence<FilterField> {
        // Without a fieldTypes parameter, the three wildcard types are requested so that every
        // kind of field is listed.
        val types = args.queryParameters[TYPES_PARAM]?.toSet()
                ?: setOf(predefinedFilterFieldAware.typeWildCard,
                customFilterFieldAware.typeWildCard,
                boardSprintFilterFieldAware.typeWildCard)
        val isContainsStrategy = "contains" == args[FILTERING_TYPE_PARAM]
        val includeNonFilterFields = "true" == args[NON_FILTER_FIELD_PARAM]

        val projectKeys = args.queryParameters["fld"]
        val fields = getFilterFieldsByType(types, includeNonFilterFields)
        // Each distinct id is tried first as an issue folder, then as a project. An inaccessible
        // project raises SecurityException, reported as 403, and an id matching neither gives 400.
        var projects = projectKeys?.distinct()?.map {
            try {
                IssueFolderUtil.findById(it)
                        ?: Project.findById(it)?.let {
                            if (it.canAccess()) {
                                it.entity
                            } else throw SecurityException()
                        }
                        ?: throw BadRequestException("Project with id: $it is not found")
            } catch (se: SecurityException) {
                throw ForbiddenException("Project with id: $it is not accessible")
            }
        }?.toSet() ?: emptySet<Entity>()
        // For "contains" with no fld ids, every project is used, so a field passes if it is used
        // in any project.
        if (isContainsStrategy && args["fld"] == null) {
            projects = XdProject.all().entityIterable.toSet()
        }

        return fields.filter { matches(it, projects, isContainsStrategy) }.asSequence()
    }

    private fun matches(field: FilterField, projects: Collection<Entity>, isContains: Boolean): Boolean {
        // A field without a usedIn list passes whatever projects were given.
        val usedIn = field.getUsedIn() ?: return true
        val usedIn1 = usedIn.map { it.entity as Entity }
        return if (isContains) {
            (usedIn1 intersect projects).isNotEmpty()
        } else {
            // All-of rule. With usedIn {A,B}, projects {A} pass and {A,C} fail. With no fld ids
            // the set is empty, so every field passes.
            usedIn1.containsAll(projects)
        }
    }

    override fun getElementResource(element: FilterField): Any = ReadOnlyEntity(element)

    private fun getFilterFieldsByType(types: Set<String>, includeNonFilterFields: Boolean): Iterable<FilterField> {
        val user = loggedInUser.toXd<XdUser>()
        return filterFieldAwareCollection.getAccessibleFilterFields(user, types, includeNonFilterFields)
    }

    companion object {
        private const val TYPES_PARAM = "fieldTypes"
        private const val PROJECTS_PARAM = "fld"
        private const val NON_FILTER_FIELD_PARAM = "includeNonFilterFields"
        private const val FILTERING_TYPE_PARAM = "filteringType"
    }

}

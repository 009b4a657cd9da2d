/*
 * Decides, for a custom-field node of the query parser, whether the current user may read or write
 * the field across a set of projects. Both checks start from the field's prototype and fetch the
 * current user's permitted project-level instances of it, for read or write access. Reading needs
 * one permitted instance, limited to the context projects when there are any. Writing needs every
 * selected project to be permitted, with a fallback for reporters.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.ReadableFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct

class CustomFieldNode(field: CategorizedCustomField, alias: FieldAlias) : BaseFieldNode(field, alias), WriteableFieldNode, ReadableFieldNode {

    override fun getField(): CategorizedCustomField {
        return super.getField() as CategorizedCustomField
    }

    override fun isReadAccessibleInProjects(contextProjects: Iterable<Entity>?): Boolean {
        val prototype = field.prototype

        val noProjects = QueryOperations.isEmpty(contextProjects)
        val permittedFields = currentUser.get()?.toXd<XdUser>().getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_READ, prototype)

        if (noProjects) {
            // With no context projects, one permitted instance in any project is enough.
            return permittedFields.isNotEmpty()
        }

        return permittedFields.asIterable().any {
            contextProjects!!.contains(it.project.entity)
        }
    }

    override fun isWriteAccessibleInProjects(context: IContext): Boolean {
        val prototype = field.prototype

        val selectedProjects = context.selectedProjects
        val permittedProjects = currentUser.get()?.toXd<XdUser>().getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_WRITE, prototype).mapDistinct(XdProjectCustomField::project)
        // Projects where the prototype has an instance, whether or not the user may write there.
        val selectedInstalledProjects = prototype.instances.mapDistinct(XdProjectCustomField::project)

        // Because && binds tighter than ||, the fallback needs three things: a non-private field,
        // the user reporting all selected issues, and the field installed in each selected
        // project. An empty selection passes the first test.
        return selectedProjects.all { permittedProjects.contains(it.toXd<XdProject>()) } || !prototype.isPrivate && context.isReporterOfAllSelectedIssues && selectedProjects.all { selectedInstalledProjects.contains(it.toXd<XdProject>()) }
    }
}

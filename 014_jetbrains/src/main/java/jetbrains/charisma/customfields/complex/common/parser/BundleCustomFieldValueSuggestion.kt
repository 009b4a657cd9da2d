/*
 * Builds the description shown for a suggested bundle value. The description lists the custom
 * fields that use the bundle and that the current user may read. It is composed on first request
 * and stored through the base class, so later calls return the stored text. Composition starts
 * from the permitted fields and narrows them by the projects of the parse context and by the field
 * the context names. It then renders at most two entries, adding each project's short name unless
 * exactly one project is in scope.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.parser.BaseCustomFieldValueSuggestion
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

class BundleCustomFieldValueSuggestion(
        option: String,
        private val bundle: Entity,
        context: LocalContext?
) : BaseCustomFieldValueSuggestion(option, null) {

    /**
     * Null when there is no context, in which case no project narrowing happens.
     */
    private val contextProjects: Iterable<Entity>? = context?.globalContext?.contextProjects
    private val contextField = context?.fields?.firstOrNull()

    /**
     * A getter, so the permission query runs again on each access rather than once per instance.
     */
    private val readPermittedUsingBundleFields: XdQuery<XdProjectCustomField>
        get() = security.getPermittedProjectCustomFields(currentUser.get(), bundle, Security.CustomFieldsAccess.SORTED_READ)
                .asQuery(XdProjectCustomField)

    override fun getDescription(): String {
        // Only a null stored description triggers composing, and a composed result is stored and
        // reused.
        return super.getDescription() ?: composeDescription().also {
            super.setDescription(it)
        }
    }

    private fun composeDescription(): String {
        var fieldsUsingBundle: XdQuery<XdProjectCustomField> = readPermittedUsingBundleFields
        var singleProjectContext = false

        if (contextProjects != null) {
            val projects = contextProjects.asQuery(XdProject)
            // With a single project in scope, each entry leaves out the project name because it is
            // implied.
            if (projects.size() == 1) {
                singleProjectContext = true

                val singleProject = projects.first()
                fieldsUsingBundle = fieldsUsingBundle.query(XdProjectCustomField::project eq singleProject)
            } else {
                /*
                    Here we are selecting from all fields for each project, keeping only those are intersecting with fields using bundle
                 */
                fieldsUsingBundle = fieldsUsingBundle.intersect(
                        projects.flatMapDistinct(XdProject::fields)
                )
            }
        }

        // Only a categorized context field has a prototype to match, and other field kinds leave
        // the list unnarrowed.
        if (contextField is CategorizedCustomField) {
            val value = contextField.prototype
            fieldsUsingBundle = fieldsUsingBundle.query(XdProjectCustomField::prototype eq value)
        }

        val usageDescriptions = if (singleProjectContext) {
            fieldsUsingBundle.asIterable().map { it.prototype.presentation }
        } else {
            fieldsUsingBundle.asIterable().map { Localization.bundleValueSuggestion(it.prototype.presentation, it.project.shortName) }
        }
        // The default truncation marker follows the limit, so fields A, B and C give "A, B, ...".
        return usageDescriptions.joinToString(limit = MAX_FIELD_NUMBER_IN_DESCRIPTION)
    }

    companion object {
        private val MAX_FIELD_NUMBER_IN_DESCRIPTION = 2
    }
}

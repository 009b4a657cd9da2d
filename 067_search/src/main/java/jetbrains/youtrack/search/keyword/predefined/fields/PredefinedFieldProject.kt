/*
 * Exposes an issue's project as a predefined search field. It sorts issues by project name, lists
 * the distinct projects of a set of issues, and gives one issue's project. Each value is a keyword
 * found in prefixTrees by ProjectFieldValue.findKeyWord. A single renderer and a fixed value type
 * string are shared by every instance.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("predefinedFieldProject")
class PredefinedFieldProject : PredefinedField(1100, "predefined_field.project", arrayOf("PROJECT"), false, 0, 10) {
    override val valueType: String
        get() = PROJECT_FIELD_TYPE
    override fun getValueRenderer(): FieldValueRenderer<*> = PredefinedFieldProject.RENDERER

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction defaults to ascending.
        val asc = ascDirection ?: true
        // Orders by the name of each issue's project, not by the project entity.
        return issues.asQuery(XdIssue).sortedBy(XdIssue::project, XdProject::name, asc).entityIterable
    }

    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?,
                               meUser: Entity, useMeValue: Boolean): Iterable<IFieldValue<out Any>> {
        // Each project appears once, however many issues share it, and projects come in name
        // order.
        val projects = issues.asQuery(XdIssue)
                .mapDistinct(XdIssue::project)
                .sortedBy(XdProject::name)
                .asIterable()
        // The non-null assertion throws if any project has no keyword in prefixTrees, whereas
        // getValues handles that case.
        return projects.map({ ProjectFieldValue.findKeyWord(prefixTrees, it)!! })
    }

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<out Any>> {
        val value = ProjectFieldValue.findKeyWord(prefixTrees, issue.toXd<XdIssue>().project)
        // An issue whose project has no keyword yields an empty list rather than an error.
        return if (value != null) listOf(value) else emptyList()
    }

    companion object {
        private const val PROJECT_FIELD_TYPE = "project"
        private val RENDERER = ProjectFieldValueRenderer()
    }
}

/*
 * A Spring bean for the predefined summary search field, under tree key TEXT, which can also sort
 * issues by their summary.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.sortedBy

import org.springframework.stereotype.Service

@Service("predefinedFieldSummary")
class PredefinedFieldSummary : PredefinedField(2300, "predefined_field.summary", arrayOf("TEXT")) {
    /**
     * A null direction sorts ascending. The issues are wrapped as an XdIssue query so that
     * sortedBy can order them by summary, and the result comes back as an entity iterable.
     */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> = issues
        .asQuery(XdIssue)
        .sortedBy(XdIssue::summary, ascDirection ?: true)
        .entityIterable
}

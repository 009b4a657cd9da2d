/*
 * Date field bound to an issue's created timestamp. valueProperty names the property for queries,
 * and getValue reads it from a single issue, so both paths see the same value.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.DateIssuePropertyPredefinedField
import kotlin.reflect.KMutableProperty1
import org.springframework.stereotype.Service

@Service("predefinedFieldCreated")
internal class PredefinedFieldCreated : DateIssuePropertyPredefinedField(
        ordinal = 600,
        aliasKey = "predefined_field.created",
        visualFilterPosition = 40) {

    override val valueProperty: KMutableProperty1<XdIssue, Long> get() = XdIssue::created

    override fun getValue(issue: XdIssue): Long? = issue.created
}

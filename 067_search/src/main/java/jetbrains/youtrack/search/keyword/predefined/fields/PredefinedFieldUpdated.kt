package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.DateIssuePropertyPredefinedField
import kotlin.reflect.KMutableProperty1
import org.springframework.stereotype.Service

/**
 * The "updated" date field: the time of the issue's last change. It is also the default sort of
 * issue lists (latest first) and the field a date value used alone refers to.
 */
@Service("predefinedFieldUpdated")
internal class PredefinedFieldUpdated : DateIssuePropertyPredefinedField(
        ordinal = 650,
        aliasKey = "predefined_field.updated",
        visualFilterPosition = 50) {

    /**
     * Both overrides read updated, so query and per-issue results agree.
     */
    override val valueProperty: KMutableProperty1<XdIssue, Long> get() = XdIssue::updated

    override fun getValue(issue: XdIssue): Long? = issue.updated
}

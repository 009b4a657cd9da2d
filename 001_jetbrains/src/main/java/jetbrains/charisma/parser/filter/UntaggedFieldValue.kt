/*
 * A search value that matches issues with no tags and applies only to the predefined tag field.
 * filter builds the matching issue set for a whole query, and matchesIssue checks one issue. Both
 * count only the tags the searching user may see. An instance can point to another instance as its
 * categorized synonym.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd

/**
 * categorizedSynonym is null for the "no tag" value and set on the "untagged" value.
 */
class UntaggedFieldValue(keyword: String, private val categorizedSynonym: UntaggedFieldValue?) : BaseEmptyFieldValue<XdIssueTag>(keyword, "empty list of tags"), AbstractPredefinedFieldValue {

    override fun getAloneField(): IField? = predefinedFieldTag

    override fun acceptsPredefinedField(context: IContext, activity: IContext.Activity, projects: Iterable<Entity>?, field: IField): Boolean {
        return field == predefinedFieldTag
    }

    // Issues that carry none of the tags visible to the current user
    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity>? = when (filterGroup) {
        predefinedFieldTag -> {
            // Tags the searching user (me) may not see do not count, so an issue whose only tags are
            // hidden still matches.
            val visibleTags = IssueTagImpl.applyPermissions(me, XdIssueTag.all().entityIterable).asQuery(XdIssueTag)
            // Example: if issue A's only tag is hidden from me, A is not in taggedIssues and so
            // stays in the result.
            val taggedIssues = visibleTags.flatMapDistinct(XdIssueTag::issues)
            XdIssue.all().exclude(taggedIssues).entityIterable
        }
        else -> null
    }

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        if (filterGroup.equals(predefinedFieldTag)) {
            // This uses the same permission filtering as filter, so the per-issue check agrees
            // with the query result.
            val tags = IssueTagImpl.applyPermissions(me, it.toXd<XdIssue>().tags.entityIterable).asQuery(XdIssueTag)
            return tags.isEmpty()
        }
        return null
    }

    override fun getCategorizedSynonym(): BaseFieldValue<*> {
        // The "untagged" value returns its "no tag" value, while the "no tag" value falls back to
        // the base implementation.
        return categorizedSynonym ?: super.getCategorizedSynonym()
    }

    override fun getDescription(): String = localizer.localizedMsg("UntaggedFieldValue.empty_list_of_tags")
}

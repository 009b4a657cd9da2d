package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.parser.filter.TagFieldValue
import jetbrains.charisma.parser.filter.TagPrefixTreeCreator
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/**
 * The "tag" field: an issue has any number of tags, looked up by name in the TAG tree. Filtering by
 * a tag or by "untagged" is done by TagFieldValue and UntaggedFieldValue. Shown in the issue list
 * through its visibility bit (on by default for a new search request).
 */
@Service("predefinedFieldTag")
class PredefinedFieldTag : PredefinedField(
        ordinal = 200,
        aliasKey = "predefined_field.tag",
        treeKey = arrayOf(TagPrefixTreeCreator.TAG),
        multivalue = true,
        visibilityBit = 1,
        visualFilterPosition = 20) {

    /**
     * The issue's tags that meUser may see, the star tag left out.
     */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>? {
        return issue.toXd<XdIssue>().tags
                .applyPermissions(meUser.toXd<XdUser>())
                .filterExplicit()
                .toList()
                .map { TagFieldValue(it, 0) }
    }

    /**
     * Each tag on any of the given issues once, with the same visibility rule as getValues.
     */
    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity, useMeValue: Boolean): Iterable<IFieldValue<*>>? {
        return issues.asQuery(XdIssue)
                .flatMapDistinct(XdIssue::tags)
                .applyPermissions(meUser.toXd<XdUser>())
                .filterExplicit()
                .toList()
                .map { TagFieldValue(it, 0) }
    }
}

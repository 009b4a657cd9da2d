/*
 * Lets a user value written in a query without a field name match issues through any user custom
 * field and also through the predefined "by" and "commented by" fields. Each query method first
 * gets the superclass result for the custom fields. It then widens that result with the two
 * predefined fields: filters are unioned and per-issue matches are ORed. Prototype and
 * project-field lookups are limited to user bundles that contain all users or aggregate the given
 * user, as read by the current user.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.parser.XdAloneCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

class ParserAloneUserField(override val customFieldType: CustomFieldType<*, *>) : XdAloneCustomField<XdUser>("USER", ParserUserField.USER_TREES) {

    override fun filterIssues(prototype: XdCustomFieldPrototype, value: XdUser?): XdQuery<XdIssue> {
        // A null value is passed on as a null entity, and the single-user field type filters all
        // issues against the prototype.
        return singleUserFieldType.filterIssues(XdIssue.all().entityIterable, prototype.entity, value?.entity).asQuery(XdIssue)
    }

    override fun getIdsForFieldValue(value: IFieldValue<out Any>, context: IContext): Iterable<String> {
        // Only a UserFieldValue also resolves to the ids of the "by" and "commented by" fields, so
        // a bare user name can match under all three.
        val ids = super.getIdsForFieldValue(value, context)
        if (value is UserFieldValue) {
            return ids + predefinedFieldBy.getIdsForFieldValue(value, context) +
                    predefinedFieldCommentedBy.getIdsForFieldValue(value, context)
        }
        return ids
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<out Any>): Boolean {
        return when (value) {
            is UserFieldValue -> activity != IContext.Activity.SUGGESTING_QUERY || value.enableFieldValues(context)
            else -> super.acceptsFieldValue(context, activity, projects, value)
        }
    }

    override fun filter(fieldValue: IFieldValue<out Any>, context: IContext, me: Entity): Iterable<Entity>? {
        val issues = super.filter(fieldValue, context, me)?.asQuery(XdIssue)
        // MyFieldValue stands for the calling user `me`; any other value type gives null, which
        // leaves the superclass filter unchanged.
        val user = fieldValue.let {
            when (it) {
                is MyFieldValue -> me.toXd<XdUser>()
                is UserFieldValue -> it.fieldValue
                else -> null
            }
        }

        // The custom-field issues are unioned with the issues from the predefined fields, and the
        // query is converted back to an entity iterable.
        return appendFilter(issues, user)?.entityIterable
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<out Any>, context: IContext, me: Entity): Boolean? {
        val issueMatches = super.matchesIssue(issue, filterField, context, me)
        // The user is resolved the same way as in filter, so filtering and per-issue matching
        // agree.
        val user = filterField.let {
            when (it) {
                is MyFieldValue -> me.toXd<XdUser>()
                is UserFieldValue -> it.fieldValue
                else -> null
            }
        }

        // When the user is null, the result is null whatever the superclass returned.
        return conjunctMatches(issue.toXd(), issueMatches, user)
    }

    override fun getBaseFieldValue(filterField: IFieldValue<out Any>): BaseFieldValue<XdUser>? = filterField as? UserFieldValue

    override fun getPrototypes(value: IFieldValue<out Any>): Set<Entity> {
        val baseFieldValue = getBaseFieldValue(value)

        if (baseFieldValue != null) {
            val user = baseFieldValue.fieldValue
            // bundles available to all users plus bundles that aggregate this user
            val bundles = XdUsersBundle.query((XdUsersBundle::containsAllUsersGroup eq true) or (XdUsersBundle::aggregatedUsers contains user))

            // A HashSet keeps each prototype once even when several bundles lead to it; removed
            // prototypes are included by UNSORTED_READ_WITH_REMOVED.
            val result = HashSet<Entity>()
            bundles.asIterable().forEach {
                result.addAll(security.getPermittedProjectCustomFieldPrototypes(currentUser.get(), it.entity, Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED))
            }
            return result
        }

        // Values that are not users have no prototypes.
        return emptySet()
    }


    override fun getReadPermittedProjectCustomFields(value: IFieldValue<out Any>, sorted: Boolean, ctx: IContext): Iterable<Entity>? {
        val baseFieldValue = getBaseFieldValue(value)
        if (baseFieldValue != null) {
            val user = baseFieldValue.fieldValue
            // This starts from the fields of all-users bundles and adds per-bundle fields only
            // when the user belongs to some bundle.
            val result = ctx.getReadPermittedAllUsersBundleProjectCustomFields()
            return if (ctx.isUserInSomeBundle(user.entity)) appendPermittedCustomFields(user, result, sorted, ctx) else result
        }

        // For non-user values this returns an empty iterable rather than null.
        return emptyQuery(XdProjectCustomField).entityIterable
    }

    private fun appendPermittedCustomFields(user: XdUser, result: Iterable<Entity>, sorted: Boolean, ctx: IContext): Iterable<Entity> {
        val userBundles = ctx.getUserBundles(user.entity)
        // Each of the user's bundles unions its permitted fields into the accumulator, and
        // `sorted` picks SORTED_READ or UNSORTED_READ; with no bundles the all-users result comes
        // back unchanged.
        return userBundles.fold(result) { acc, bundle ->
            QueryOperations.union(acc, security.getPermittedProjectCustomFields(currentUser.get(), bundle, if (sorted) Security.CustomFieldsAccess.SORTED_READ else Security.CustomFieldsAccess.UNSORTED_READ))
        }
    }

    private fun appendFilter(issues: XdQuery<XdIssue>?, user: XdUser?): XdQuery<XdIssue>? {
        return with(user) {
            when {
                this != null -> {
                    // A null filter from a predefined field is replaced by an empty query so that
                    // the unions below still work.
                    val byQuery = UserFieldValue.filter(predefinedFieldBy, this) ?: emptyQuery(XdIssue)
                    val ibQuery = UserFieldValue.filter(predefinedFieldCommentedBy, this) ?: emptyQuery(XdIssue)
                    // The result is issues by the user ∪ issues commented by the user ∪
                    // custom-field issues; a null `issues` adds nothing.
                    byQuery.union(ibQuery).union(issues ?: emptyQuery(XdIssue))
                }
                else -> issues
            }
        }
    }

    private fun conjunctMatches(issue: XdIssue, matches: Boolean?, user: XdUser?): Boolean? {
        return when {
            (user != null) -> {
                // A null from the superclass counts as no match here. For example, with
                // matches=null and an issue created by the user, the result is true.
                matches == true
                        || UserFieldValue.matchesIssue(predefinedFieldBy, issue, user) == true
                        || UserFieldValue.matchesIssue(predefinedFieldCommentedBy, issue, user) == true
            }
            else -> null
        }
    }
}

package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.smartui.keyword.UserFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.sortedBy
import org.springframework.beans.factory.annotation.Autowired
import kotlin.reflect.KProperty1

/**
 * Base for predefined fields whose value is one user read from an issue through issueProperty.
 * Sorting and used-value collection go through that property, and single-issue values through the
 * subclass's getUser. User lookups go to the injected userFieldService. Aliases start empty.
 */
abstract class UserPredefinedField(ordinal: Int, aliasKey: String, visibilityBit: Int, visualFilterPosition: Int) :
    PredefinedField(ordinal, aliasKey, arrayOf(), visibilityBit = visibilityBit, visualFilterPosition = visualFilterPosition) {

    @Autowired
    lateinit var userFieldService: UserFieldService

    override fun getFieldValuesComparator() = USER_COMPARATOR

    abstract val issueProperty: KProperty1<XdIssue, XdUser?>

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction sorts ascending.
        val asc = ascDirection ?: true
        // Issues are ordered by the full name of the user the property points to.
        return issues.asQuery(XdIssue)
            .sortedBy(issueProperty, XdUser::fullName, asc)
            .entityIterable
    }

    override fun getValues(
        issue: Entity,
        meUser: Entity,
        grouping: DateGrouping?
    ) = listOf(userFieldService.findUserFieldValue(meUser, getUser(issue)))

    override fun getUsedValues(
        issues: Iterable<Entity>,
        singleProject: Entity?,
        meUser: Entity,
        useMeValue: Boolean
    ) = (userFieldService.findUserFieldValues(
        meUser, useMeValue, false,
        issues.asQuery(XdIssue)
            .mapDistinct(issueProperty)
            .entityIterable
    ))

    abstract fun getUser(issue: Entity): Entity

    companion object {
        /**
         * Orders user values by login; a missing user counts as an empty login and sorts first.
         * Pairs that are not both user values compare as equal.
         */
        val USER_COMPARATOR = Comparator<IFieldValue<*>> { o1, o2 ->
            if (o1 is IUserFieldValue && o2 is IUserFieldValue) {
                val login1 = (o1.fieldValue as XdUser?)?.login ?: ""
                val login2 = (o2.fieldValue as XdUser?)?.login ?: ""
                login1.compareTo(login2)
            } else 0
        }
    }
}

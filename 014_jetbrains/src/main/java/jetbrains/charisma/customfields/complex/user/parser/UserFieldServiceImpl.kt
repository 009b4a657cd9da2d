/*
 * Turns users into parser field values by looking up keywords in the shared prefix trees under the
 * "USER" tree key. The current user maps to a localized "me" keyword, and a null user maps to an
 * empty-value keyword. The multi-user method builds one ordered list from these lookups. The
 * avatar and ring-id helpers read the user back out of a field value and fall back to null.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.keyword.userFieldService
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.userFields
import jetbrains.charisma.smartui.keyword.UserFieldService
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.sortedBy

import org.springframework.stereotype.Component

@Component("userFieldService")
class UserFieldServiceImpl : UserFieldService {
    /**
     * The "me" keyword is looked up as an IMyFieldValue bound to the current user, which is null
     * when no user is set.
     */
    override fun findMeFieldValue(): IFieldValue<*>? {
        return FieldValueUtil.findKeyWord(prefixTrees, IMyFieldValue::class.java, singleUserFieldType.getMeInLocale(), "USER", currentUser.get()?.toXd<XdUser>())
    }

    override fun findUserFieldValue(user: Entity): IFieldValue<*>? {
        return FieldValueUtil.findKeyWord(prefixTrees, UserFieldValue::class.java, user.toXd<XdUser>().login, "USER", user.toXd<XdUser>())
    }

    /**
     * Cases are tried in this order: the same entity as me, null, a keyword for the user's login,
     * a system user (wrapped with 0), then a taboo login delegated to userFields. Anything left
     * over throws.
     */
    override fun findUserFieldValue(me: Entity, value: Entity?): IFieldValue<*>? {
        if (me == value) {
            return findMeFieldValue()
        }
        if (value == null) {
            return findEmptyUserField()
        }
        var field = findUserFieldValue(value)
        if(field != null){
            return field
        }
        val user = value.toXd<XdUser>()
        if (user.isSystem) {
            return UserFieldValue(user, 0)
        }
        val login = user.login
        // The login is lowercased before the taboo check, so mixed-case logins match here.
        if(userFields.isUserTabooName(login.toLowerCase())){
            return userFields.getUserValueForTabooName(value)
        }
        throw IllegalArgumentException("Can't find value for user $value")
    }

    /**
     * Example: with me = A, nonEmptyUsers = [C, A, B], hasEmpty true, and B's full name sorting
     * before C's, the result is [me value, empty value, B, C]. Users with no keyword are dropped
     * by mapNotNull.
     */
    override fun findUserFieldValues(me: Entity, useMeValue: Boolean, hasEmpty: Boolean, nonEmptyUsers: Iterable<Entity>): Iterable<IFieldValue<*>> {
        val user = me.toXd<XdUser>()
        val users = nonEmptyUsers.asQuery(XdUser)
        val hasMe = users.contains(user)
        var otherUsers = users
        val meFieldValue = if (hasMe) {
            // Excluding me keeps it from appearing a second time in the sorted part.
            otherUsers = otherUsers.exclude(user)
            // useMeValue chooses the localized "me" keyword over the user's own login keyword.
            if (useMeValue) userFieldService.findMeFieldValue() else userFieldService.findUserFieldValue(user.entity)
        } else null

        // listOfNotNull leaves the empty entry out when its keyword is not found.
        val empty = if (hasEmpty) listOfNotNull(findEmptyUserField()) else listOf()
        val userFieldList = otherUsers.sortedBy(XdUser::fullName)
                .asIterable().mapNotNull { findUserFieldValue(it.entity) }

        val result = empty + userFieldList

        return if (meFieldValue != null) {
            listOf(meFieldValue) + result
        } else result

    }

    private fun findEmptyUserField(): IFieldValue<*>? {
        return EmptyUserFieldValue.findKeyWord(prefixTrees)
    }

    override fun getNoUserDescription(): String {
        return EmptyUserFieldValue.noUserDescription
    }

    /**
     * Values that are not users, and any Throwable while reading the user, both give null.
     */
    override fun getAvatarUrl(value: IFieldValue<*>): String? {
        try {
            return (value.fieldValue as? XdUser)?.avatarUrl
        } catch (th: Throwable) {
            return null
        }
    }

    fun getUserRingId(value: IFieldValue<*>): String? {
        try {
            return (value.fieldValue as? XdUser)?.let { ringDataStore.getUserRingId(it.entity) }
        } catch (th: Throwable) {
            return null
        }
    }

}

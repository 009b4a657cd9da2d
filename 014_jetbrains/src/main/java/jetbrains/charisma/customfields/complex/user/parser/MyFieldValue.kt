/*
 * Represents the "me" value in user-field search queries. Its value is whoever is the current user
 * at the moment it is read. The name and categorized synonym come from the constructor. The
 * description and display name embed the current user's visible name, or an empty string when
 * there is none. Filtering and issue matching delegate to the shared UserFieldValue functions,
 * using the me entity passed in rather than currentUser.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

class MyFieldValue(private val valueName: String, private val categorizedSynonymValue: MyFieldValue?, shouldSuggest: Boolean) : UserFieldValue(shouldSuggest), IMyFieldValue<XdUser> {

    override fun getName(): String = valueName

    override fun getFieldValue() = currentUser.get()?.toXd<XdUser>()

    /**
     * Enabled in every context.
     */
    override fun enableFieldValues(context: IContext) = true

    override fun getDescription() = Localization.itsMe(fieldValue?.visibleName ?: "")

    override fun getDisplayName(filterGroup: IField) = Localization.meDisplayName(fieldValue?.visibleName ?: "")

    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity>? {
        // A null result from the shared filter is passed on as null.
        return UserFieldValue.filter(filterGroup, me.toXd<XdUser>())?.entityIterable
    }

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        return UserFieldValue.matchesIssue(filterGroup, it.toXd<XdIssue>(), me.toXd<XdUser>())
    }

    override fun getCategorizedSynonym(): BaseFieldValue<*> {
        // A synonym given to the constructor replaces the base-class synonym.
        if (categorizedSynonymValue != null) return categorizedSynonymValue
        return super.getCategorizedSynonym()
    }

    override fun getUserEntity(): Entity = currentUser.get()
}

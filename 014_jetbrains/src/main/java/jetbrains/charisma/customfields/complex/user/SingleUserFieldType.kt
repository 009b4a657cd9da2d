/*
 * Defines the single-user custom field type: an issue holds at most one user, through a link named
 * by the field prototype's id. Query words that name users are indexed in a shared "USER" prefix
 * tree. Two installers fill that tree: one tracks every non-system user and re-indexes a user when
 * the login or full name changes. The other holds fixed words: the no-user and unvoted values and
 * the localized me/my aliases. The constructor subscribes the user installer to store changes;
 * install() builds and fills the tree, then calls the base install last.
 */
package jetbrains.charisma.customfields.complex.user

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleValueTypeUtil
import jetbrains.charisma.customfields.complex.user.parser.EmptyUserFieldValue
import jetbrains.charisma.customfields.complex.user.parser.MyFieldValue
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.XdOptionKeyInstaller
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component("singleUserFieldType")
class SingleUserFieldType : XdUserFieldType<Entity>() {

    /**
     * Property initializers run in declaration order before the init block, so both installers
     * must be declared above it or listen() would run on an uninitialized field.
     */
    private val userInstaller = createUserInstaller()
    private val additionalInstaller = createAdditionalInstaller()
    /**
     * Stored lowercase because isUserTabooName lowercases its argument, which makes the lookup
     * case-insensitive; install() later adds the me/my aliases of every supported locale.
     */
    private val forbiddenUserNames = hashSetOf("no user", "unvoted")

    init {
        userInstaller.listen()
    }

    /**
     * Runs after the constructor, so the listener is already registered before the type gets its
     * name, presentation key and editors.
     */
    @PostConstruct
    fun init() {
        setName("user[1]")
        setNamePresentation("youtrack.customfieldtype.singleuser")
        setEditor("SingleUserSelectorEditor")
        setEditorMobile("SingleUserSelectorEditorMobile")
    }

    override fun createInstaller(): CustomFieldInstaller {
        return createInstaller(false) as CustomFieldInstaller
    }

    /**
     * Order matters: the taboo set is completed first so alias words are rejected as user keys,
     * and the tree is put under "USER" before either installer adds entries to that key.
     */
    override fun install() {
        extendTabooUserNames()

        prefixTrees.putTree("USER", PrefixTree(), TreeKeyLocation.MINOR, TreeKeyLocation.MINOR, null)
        userInstaller.install(UserImpl.all().asQuery(XdUser).asIterable())

        // Passing the same locale twice skips the removal branch in installInLocale, so this call
        // only adds aliases.
        installInLocale(ApplicationMetaDataImpl.getLocale(), ApplicationMetaDataImpl.getLocale())

        val noUser = EmptyUserFieldValue(EmptyUserFieldValue.noUserDescription, null, null)
        additionalInstaller.add("USER", EmptyUserFieldValue.noUserDescription, noUser)
        // Both fixed words are added after the users, and "unvoted" is built with the no-user
        // value and the voted-by field as its extra arguments.
        additionalInstaller.add("USER", EmptyUserFieldValue.unvotedName, EmptyUserFieldValue(EmptyUserFieldValue.unvotedName, noUser, predefinedFieldVotedBy))

        super.install()
    }

    private fun extendTabooUserNames() {
        // Collects the me/my aliases of every supported locale, lowercased, so no user key can
        // shadow an alias in any language.
        forbiddenUserNames.addAll(localizer.getSupportedLocales().flatMap { entry -> getMeAndMyInLocale(entry.locale).map { it.toLowerCase() } })
    }

    fun isUserTabooName(name: String): Boolean {
        return this.forbiddenUserNames.contains(name.toLowerCase())
    }

    /**
     * The removal branch drops the current locale's aliases plus the default locale's aliases,
     * since both sets may have been added by the previous call. The predicate removes only
     * MyFieldValue entries with that exact name.
     */
    fun installInLocale(currentLocale: Locale, newLocale: Locale) {
        if (newLocale != currentLocale) {
            (getMeAndMyInLocale(currentLocale) + getMeAndMyInLocale(LocaleUtil.DEFAULT_LOCALE)).distinct().forEach {
                additionalInstaller.remove("USER", it, createPredicate(it))
            }
        }

        // Every alias entry shares this one "me" value as its second argument. Aliases of the new
        // locale get true, and default-locale aliases added as a fallback get false.
        val me = MyFieldValue(getMeInLocale(newLocale), null, true)
        getMeAndMyInLocale(newLocale).forEach { additionalInstaller.add("USER", it, MyFieldValue(it, me, true)) }
        if (LocaleUtil.DEFAULT_LOCALE != newLocale) {
            getMeAndMyInLocale(LocaleUtil.DEFAULT_LOCALE).forEach { additionalInstaller.add("USER", it, MyFieldValue(it, me, false)) }
        }
    }

    /**
     * Splits the localized "my" text on commas and appends the "me" word, dropping duplicates; for
     * example "my,mine" plus "me" gives [my, mine, me].
     */
    private fun getMeAndMyInLocale(locale: Locale): Iterable<String> {
        return (Localization.myName(locale).split(MY_SEPARATOR) + getMeInLocale(locale)).distinct()
    }

    fun getMeInLocale(locale: Locale = localizer.locale): String {
        return Localization.meName(locale)
    }

    override fun getValue(issue: Entity, prototype: Entity): Entity? {
        return issue.getLink(prototype.toXd<XdCustomFieldPrototype>().id)
    }

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any> {
        // Yields a one-element list when the link is set, otherwise an empty list, never null.
        return getValue(issue, prototype)?.let { listOf<Any>(it) } ?: listOf<Any>()
    }

    override fun setValue(issue: Entity, prototype: Entity, value: Entity?) {
        // The prototype id is used as the link name on both ends of the many-to-one association,
        // matching the name getValue reads.
        UndirectedAssociationSemantics.setManyToOne(value, prototype.toXd<XdCustomFieldPrototype>().id,
                prototype.toXd<XdCustomFieldPrototype>().id, issue)
    }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<*>?) {
        // Only the first element is kept; a null or empty iterable clears the field.
        setValue(issue, prototype, values?.firstOrNull() as Entity?)
    }

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Entity?): Iterable<Entity> {
        return filter(issues, prototype, value)
    }

    override fun getFieldWrapper(i: IssueContainer, field: Entity): CustomFieldWrapper<Entity, Entity> {
        return SingleUserFieldWrapper(i, field, this)
    }

    override fun selectValues(issues: Iterable<Entity>, prototype: Entity): Iterable<Entity> {
        // Follows the prototype-named link from every issue and keeps each distinct user once.
        return issues.asQuery(XdIssue)
                .mapDistinct(prototype.toXd<XdCustomFieldPrototype>().id, XdUser)
                .entityIterable
    }

    override fun getValueRenderer(nullValueText: String): UserFieldValueRenderer {
        return UserFieldValueRenderer(nullValueText)
    }

    override fun isMultiValue(): Boolean {
        return false
    }

    /**
     * Needs the base check to pass and the field to be attached to the issue's project; otherwise
     * the result is false. A null value is allowed only when the field can be empty. Any other
     * value must resolve to a user in the field bundle's user set.
     */
    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        if (!super.canSetValue(issue, prototype, value)) {
            return false
        }
        val userField = prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.toXd<XdIssue>().project)
                as XdUserProjectCustomField?
        return userField?.let { field ->
            if (value == null) {
                field.canBeEmpty
            } else {
                val xdVal = value.toXdEntity()
                xdVal is XdUser && field.bundle.allUsers.contains(xdVal)
            }
        } ?: false
    }

    override fun addValue(issue: Entity, prototype: Entity, value: Any?) {
        SingleValueTypeUtil.addValue(issue, prototype, value)
    }

    override fun removeValue(issue: Entity, prototype: Entity, value: Any?) {
        SingleValueTypeUtil.removeValue(issue, prototype, value)
    }

    companion object {

        private val MY_SEPARATOR = ","

        private fun createUserInstaller(): XdEntityKeywordInstaller<XdUser, BaseFieldValue<XdUser>> {
            return object : XdOptionKeyInstaller<XdUser>("USER") {
                override fun addedAsync(added: XdUser) {
                    // System users are never indexed as keywords.
                    if (added.isSystem || added.isSystem) return
                    super.addedAsync(added)
                }

                override fun getOption(entity: XdUser): String {
                    return entity.login
                }

                /**
                 * Only login and full name changes trigger re-indexing, since the key and option
                 * are built from them.
                 */
                override fun requiresUpdate(old: XdUser, current: XdUser): Boolean {
                    return old.login != current.login || old.fullName != current.fullName
                }

                override fun createFieldValue(entity: XdUser, matchingStart: Int): BaseFieldValue<XdUser>? {
                    // The flag is true when the match starts exactly after the login plus the
                    // suggestion description; for example a 4-character login and a 6-character
                    // description give true only when matchingStart is 10.
                    return UserFieldValue(entity, matchingStart, matchingStart == entity.login.length + Localization.userSuggestionDescription().length)
                }

                override fun getKey(entity: XdUser): Iterable<Pair<String, Int>> {
                    return UserFieldValue.getUserKey(entity)
                }

                // Subscribes the installer to user changes in the legacy store
                override fun listen() {
                    XdUser.addListener(LegacyStoreContainer.store, this)
                }

                override fun isTabooWord(key: String?): Boolean {
                    // A non-empty key found in the taboo set is rejected here; anything else falls
                    // through to the base rule.
                    if (key?.isNotEmpty() == true && singleUserFieldType.isUserTabooName(key)) {
                        return true
                    }
                    return super.isTabooWord(key)
                }
            }
        }

        private fun createAdditionalInstaller(): PrefixTreeInstaller<Any, BaseFieldValue<XdUser>> {
            return PrefixTreeInstaller("USER")
        }

        fun createPredicate(alias: String): IPredicate<BaseFieldValue<XdUser>> {
            // Matches only MyFieldValue entries, so user and empty-value entries that share the
            // same word survive alias removal.
            return IPredicate<BaseFieldValue<XdUser>> { value -> value is MyFieldValue && value.getName() == alias }
        }
    }
}

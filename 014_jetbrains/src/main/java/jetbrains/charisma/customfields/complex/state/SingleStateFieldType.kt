/*
 * Defines the single-value state custom field type and registers it with the query parser. It uses
 * three prefix trees: CUSTOM_STATE holds every XdState value, CUSTOM_STATE_GROUP holds the
 * resolved and unresolved group values, and the empty-field tree comes from the base type. One
 * shared installer does three jobs: it listens for XdState changes from construction, fills the
 * trees in install(), and adds or removes group values per locale. install() registers each tree
 * before it fills it, and it runs the inherited install last.
 */
package jetbrains.charisma.customfields.complex.state

import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.FieldValueComparator
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.LocalizableBundleCustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.LocalizableFieldValueInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.complex.state.parser.ParserAloneStateField
import jetbrains.charisma.customfields.complex.state.parser.ParserSingleStateField
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.getTransientEntityStore
import jetbrains.charisma.keyword.prefixTrees
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import org.springframework.stereotype.Component

@Component("stateFieldType")
class SingleStateFieldType: SingleBundleFieldType<Entity>() {

    companion object {
        val CUSTOM_STATE = "CUSTOM_STATE"
        private val CUSTOM_STATE_GROUP = "CUSTOM_STATE_GROUP"
        private val CUSTOM_STATE_TREES = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, CUSTOM_STATE, CUSTOM_STATE_GROUP)

        /**
         * The installer is keyed by CUSTOM_STATE. A state with no bundle produces null in both
         * factories, so it gets no field value.
         */
        private fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdState, BaseFieldValue<XdState>> {
            val additionalInstaller = object : LocalizableFieldValueInstaller<XdState>(CUSTOM_STATE) {
                override protected fun createFieldValue(entity: XdState, matchingStart: Int): BaseFieldValue<XdState>? {
                    return entity.bundle?.let {
                        LocalizableBundleCustomFieldValue(entity, it, matchingStart, singleStateFieldType, false)
                    }
                }

                override fun createUnsuggestableValue(entity: XdState): BaseFieldValue<XdState>? {
                    return entity.bundle?.let {
                        // Unlike createFieldValue, this passes a matching start of 0 and true as
                        // the last flag instead of false.
                        LocalizableBundleCustomFieldValue(entity, it, 0, singleStateFieldType, true)
                    }
                }

                override fun listen() {
                    // Subscribes this installer to XdState changes in the transient store, so
                    // later state edits reach the parser.
                    XdState.addListener(getTransientEntityStore(), this)
                }
            }
            return additionalInstaller
        }

        /**
         * Matches only GroupStateFieldValue instances whose isUnresolved equals the argument, and
         * any other value type is rejected. This lets a removal under one name drop the resolved
         * or unresolved entry without touching the other.
         */
        fun predicate(unresolved: Boolean): IPredicate<BaseFieldValue<XdState>> {
            return object : IPredicate<BaseFieldValue<XdState>> {
                override fun matches(value: BaseFieldValue<XdState>): Boolean {
                    return if (value is GroupStateFieldValue) {
                        value.isUnresolved == unresolved
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * It must be declared above the init block. Kotlin runs initializers in order, and listen()
     * would otherwise run on a null field.
     */
    private val stateInstaller = createAdditionalInstaller()

    init {
        stateInstaller.listen()
    }

    /**
     * Runs after construction, by which point the listener is already registered.
     */
    @PostConstruct
    fun init() {
        setName("state[1]")
        setNamePresentation("youtrack.customfieldtype.state")
        setEditor("SingleBundleSelectorEditor")
        setEditorMobile("SingleBundleSelectorEditorMobile")
    }

    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserSingleBundleField>(this@SingleStateFieldType) {
            override protected fun toField(entity: XdCustomFieldPrototype): ParserSingleBundleField {
                return ParserSingleStateField(entity)
            }
        }
    }

    override protected fun createAloneCustomField(): IField {
        return ParserAloneStateField(this)
    }


    /**
     * Order matters here. The CUSTOM_STATE tree must exist before all states are installed into
     * it, and CUSTOM_STATE_GROUP must exist before installInLocale adds group values.
     */
    override fun install() {
        prefixTrees.putTree(CUSTOM_STATE, WildcardPrefixCollection(PrefixTree()), TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, FieldValueComparator())
        stateInstaller.install(XdState.all().asIterable())
        prefixTrees.putTree(CUSTOM_STATE_GROUP, PrefixTree(), TreeKeyLocation.PRIMARY, TreeKeyLocation.PRIMARY, null)

        val currentLocale = ApplicationMetaDataImpl.getLocale()
        // Both arguments are the same locale, so the removal branch is skipped and only
        // installation happens.
        installInLocale(currentLocale, ApplicationMetaDataImpl.getLocale())

        super.install()
    }

    /**
     * Swaps the group values from one locale to another. For example, with currentLocale A and a
     * non-default locale B, it removes A's and the default locale's resolved and unresolved names.
     * It then adds B's names as suggestible and the default locale's names as not suggestible. If
     * locale equals the default locale, only the suggestible pair is added.
     */
    fun installInLocale(currentLocale: Locale, locale: Locale) {
        // remove old resolved and unresolved filters if locale was changed
        if (locale != currentLocale) {
            uninstallStateValue(GroupStateFieldValue.getResolvedInLocale(currentLocale), false)
            uninstallStateValue(GroupStateFieldValue.getUnresolvedInLocale(currentLocale), true)
            uninstallStateValue(GroupStateFieldValue.getResolvedInLocale(LocaleUtil.DEFAULT_LOCALE), false)
            uninstallStateValue(GroupStateFieldValue.getUnresolvedInLocale(LocaleUtil.DEFAULT_LOCALE), true)
        }

        // install resolved and unresolved filters in current locale
        val stateUserPresentation = Localization.state(locale)
        installStateValue(GroupStateFieldValue.getResolvedInLocale(locale), false, true, stateUserPresentation)
        installStateValue(GroupStateFieldValue.getUnresolvedInLocale(locale), true, true, stateUserPresentation)
        // install resolved and unresolved filters in default locale (if not installed locale)
        if (locale != LocaleUtil.DEFAULT_LOCALE) {
            val defaultStateUserPresentation = Localization.state(LocaleUtil.DEFAULT_LOCALE)
            installStateValue(GroupStateFieldValue.getResolvedInLocale(LocaleUtil.DEFAULT_LOCALE), false, false, defaultStateUserPresentation)
            installStateValue(GroupStateFieldValue.getUnresolvedInLocale(LocaleUtil.DEFAULT_LOCALE), true, false, defaultStateUserPresentation)
        }
    }

    /**
     * Adds a group value under its localized name in the CUSTOM_STATE_GROUP tree. The second
     * argument marks it unresolved, and the third controls whether it is suggested.
     */
    private fun installStateValue(name: String, unresolved: Boolean, shouldSuggest: Boolean, description: String) {
        stateInstaller.add(CUSTOM_STATE_GROUP, name, GroupStateFieldValue(unresolved, name, description, shouldSuggest))
    }

    /**
     * Removes only entries under this name that pass predicate(unresolved).
     */
    private fun uninstallStateValue(name: String, unresolved: Boolean) {
        stateInstaller.remove(CUSTOM_STATE_GROUP, name, predicate(unresolved))
    }

    override fun createBundle(name: String): Entity {
        return StatesBundleImpl.constructor(name)
    }

    override fun getValueType(): String {
        return "State"
    }

    /**
     * The empty-field tree is listed with the two state trees, so all three count as this type's
     * trees.
     */
    override fun getTreeKeys(): Iterable<String> {
        return CUSTOM_STATE_TREES
    }

    override fun getKey(): String = CUSTOM_STATE
}

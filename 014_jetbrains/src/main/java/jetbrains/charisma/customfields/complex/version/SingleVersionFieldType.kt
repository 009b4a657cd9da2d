/*
 * Defines the Spring bean for a version custom field holding one value. It also keeps a keyword
 * installer that makes project version names into search keywords. That installer is built and
 * starts listening for version changes during construction, before the PostConstruct init sets
 * names and editors. install puts two prefix trees, adds the localized released and archived group
 * keywords, loads all existing versions into the installer and only then runs the base install.
 * installInLocale can later move the group keywords to another locale.
 */
package jetbrains.charisma.customfields.complex.version

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.FieldValueComparator
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.complex.version.parser.GroupArchivedFieldValue
import jetbrains.charisma.customfields.complex.version.parser.GroupReleasedFieldValue
import jetbrains.charisma.customfields.complex.version.parser.ParserSingleVersionField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.complex.version.parser.ProjectVersionFieldValue
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component("singleVersionFieldType")
class SingleVersionFieldType() : SingleBundleFieldType<Entity>(), VersionType {

    /**
     * This initializer must stay above the init block, because Kotlin runs initializers and init
     * blocks in declaration order and listen would otherwise be called on a null field.
     */
    private val additionalInstaller: XdEntityKeywordInstaller<XdProjectVersion, BaseFieldValue<XdProjectVersion>> = createAdditionalInstaller()

    /**
     * Subscribes the installer to project version changes through the listen override in
     * createAdditionalInstaller.
     */
    init {
        additionalInstaller.listen()
    }

    /**
     * "version[1]" is the single-value counterpart of the "version[*]" name used by
     * MultiVersionFieldType.
     */
    @PostConstruct
    fun init() {
        name = "version[1]"
        namePresentation = "youtrack.customfieldtype.singleversion"
        editor = "SingleBundleSelectorEditor"
        editorMobile = "SingleBundleSelectorEditorMobile"
    }

    /**
     * Each prototype becomes a ParserSingleVersionField, the single-value parser field.
     */
    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserSingleBundleField>(this@SingleVersionFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserSingleBundleField = ParserSingleVersionField(entity)
        }
    }

    /**
     * A new wrapper is made on every call, binding the issue container, the field entity and this
     * type.
     */
    override fun getFieldWrapper(i: IssueContainer, field: Entity): SingleBundleFieldWrapper<Entity> = SingleVersionFieldWrapper(i, field, this)

    override fun install() {
        prefixTrees.putTree(VersionType.CUSTOM_VERSION, (WildcardPrefixCollection(PrefixTree()) as PrefixIterable<Nothing> ),
                TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, FieldValueComparator())
        prefixTrees.putTree(VersionType.CUSTOM_VERSION_GROUP, (PrefixTree() as PrefixIterable<Nothing>),
                TreeKeyLocation.PRIMARY, TreeKeyLocation.PRIMARY, null)
        // Both arguments are the same locale here, so installInLocale skips all uninstalls and
        // only adds group keywords.
        installInLocale(ApplicationMetaDataImpl.getLocale(), ApplicationMetaDataImpl.getLocale());
        // Runs after both trees are put, because the installer was built with the CUSTOM_VERSION
        // key. It is fed every existing version.
        additionalInstaller.install((XdProjectVersion.all()).asIterable())
        super.install()
    }

    /**
     * Moves the released and archived group keywords from currentLocale to locale. When the two
     * are equal, nothing is removed and the keywords are simply installed again.
     */
    fun installInLocale(currentLocale: Locale, locale: Locale) {
        // Example: a change from German to French removes the German and default-locale group
        // keywords. It then adds French ones with true and, since French is not the default, again
        // with false.
        if (locale != currentLocale) {
            GroupReleasedFieldValue.uninstallInLocale(additionalInstaller, currentLocale)
            GroupReleasedFieldValue.uninstallInLocale(additionalInstaller, LocaleUtil.DEFAULT_LOCALE)
            GroupArchivedFieldValue.uninstallInLocale(additionalInstaller, currentLocale)
            GroupArchivedFieldValue.uninstallInLocale(additionalInstaller, LocaleUtil.DEFAULT_LOCALE)
        }

        GroupReleasedFieldValue.installInLocale(additionalInstaller, locale, true)
        GroupArchivedFieldValue.installInLocale(additionalInstaller, locale, true)
        // For the default locale only the true variant is installed; any other locale gets both
        // variants.
        if (locale != LocaleUtil.DEFAULT_LOCALE) {
            GroupReleasedFieldValue.installInLocale(additionalInstaller, locale, false)
            GroupArchivedFieldValue.installInLocale(additionalInstaller, locale, false)
        }
    }

    override fun getValueType(): String = XdProjectVersion.entityType

    override fun createAloneCustomField(): IField = ParserAloneBundleField<XdProjectVersion>(this)

    companion object {
        // Keyword installer that registers project version names under the custom version tree key.
        private fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdProjectVersion, BaseFieldValue<XdProjectVersion>> {
            // The keyword text for each version is its name as stored.
            return object : XdSpaceSeparatedInstaller<XdProjectVersion>(VersionType.CUSTOM_VERSION) {

                override fun getOption(entity: XdProjectVersion): String {
                    return entity.name
                }

                /**
                 * A version with no bundle yields null, so it gets no field value. matchingStart
                 * is passed through unchanged.
                 */
                override fun createFieldValue(entity: XdProjectVersion, matchingStart: Int): BaseFieldValue<XdProjectVersion>? {
                    return entity.bundle?.let { bundle -> ProjectVersionFieldValue(entity, bundle, matchingStart) }
                }

                /**
                 * A bundle change also forces an update, because createFieldValue builds each
                 * value from the version's bundle.
                 */
                override fun requiresUpdate(old: XdProjectVersion, current: XdProjectVersion): Boolean {
                    return super.requiresUpdate(old, current) || old.hasChanges(XdField::bundle)
                }

                /**
                 * Registers this installer as a listener for XdProjectVersion in the transient
                 * entity store; the outer class's init block calls this.
                 */
                override fun listen() {
                    XdProjectVersion.addListener(transientEntityStore, this)
                }
            }
        }
    }
}

/*
 * Defines the Spring bean for single-value enum custom fields. Beyond the shared keyword
 * installer, it owns a second installer that turns every XdEnumField into a localizable query
 * value under the CUSTOM_ENUM key. That second installer starts listening for XdEnumField changes
 * as soon as the object is constructed, before @PostConstruct sets the names. install() registers
 * the CUSTOM_ENUM prefix tree, loads all existing enum values, then runs the base install.
 */
package jetbrains.charisma.customfields.complex.enumeration

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.complex.common.parser.LocalizableBundleCustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.LocalizableFieldValueInstaller
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component("singleEnumFieldType")
class SingleEnumFieldType : SingleBundleFieldType<Entity>(), EnumType {
    /**
     * Each instance gets its own value installer from the private companion factory.
     */
    private val additionalInstaller = Companion.createAdditionalInstaller()

    init {
        // Runs during construction, so the listener is attached before Spring calls init().
        additionalInstaller.listen()
    }

    @PostConstruct
    fun init() {
        name = "enum[1]"
        namePresentation = "youtrack.customfieldtype.singleEnum"
        editor = "SingleBundleSelectorEditor"
        editorMobile = "SingleBundleSelectorEditorMobile"
    }

    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserSingleBundleField>(this@SingleEnumFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserSingleBundleField {
                return ParserSingleBundleField(entity, this@SingleEnumFieldType)
            }
        }
    }

    /**
     * The tree under CUSTOM_ENUM is put first, and only then does the value installer, built with
     * that same key, receive the values.
     */
    override fun install() {
        prefixTrees.putTree(
                EnumType.CUSTOM_ENUM,
                WildcardPrefixCollection(PrefixTree()),
                TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, null
        )

        // Loads every stored XdEnumField at once; later changes arrive through the listener.
        additionalInstaller.install(XdEnumField.all().asIterable())
        super.install()
    }

    override fun getValueType(): String {
        return XdEnumField.entityType
    }

    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdEnumField>(this)
    }

    override fun createBundle(name: String): Entity {
        return super<EnumType>.createBundle(name)
    }

    override fun getTreeKeys(): Iterable<String> {
        return super<EnumType>.getTreeKeys()
    }

    override fun getKey(): String {
        return super<EnumType>.getKey()
    }

    companion object {
        private fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdEnumField, BaseFieldValue<XdEnumField>> {
            // Builds the value installer keyed by CUSTOM_ENUM, which creates a localizable bundle
            // value per enum field.
            return object : LocalizableFieldValueInstaller<XdEnumField>(EnumType.CUSTOM_ENUM) {
                override fun createFieldValue(
                        entity: XdEnumField,
                        matchingStart: Int
                ): BaseFieldValue<XdEnumField>? {
                    val field = entity
                    val bundle = field.bundle
                    return if (bundle != null)
                        LocalizableBundleCustomFieldValue(
                                field, bundle, matchingStart, singleEnumFieldType, false)
                    else
                        null
                }

                /**
                 * Differs from createFieldValue only in its fixed match start of 0 and true as the
                 * last flag. A null bundle again gives null.
                 */
                override fun createUnsuggestableValue(entity: XdEnumField): BaseFieldValue<XdEnumField>? {
                    val bundle = entity.bundle
                    return if (bundle != null)
                        LocalizableBundleCustomFieldValue(
                                entity, bundle, 0, singleEnumFieldType, true)
                    else
                        null
                }

                /**
                 * Registers this installer as the XdEnumField listener on transientEntityStore;
                 * the init block calls this once per instance.
                 */
                override fun listen() {
                    XdEnumField.addListener(transientEntityStore, this)
                }
            }
        }
    }
}

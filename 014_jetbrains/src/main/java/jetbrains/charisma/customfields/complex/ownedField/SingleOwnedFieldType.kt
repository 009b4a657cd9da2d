/*
 * Spring component for the single-value owned field type, wiring it into the search query parser.
 * An extra keyword installer indexes each XdOwnedField by name under the CUSTOM_OWNED_FIELD prefix
 * tree. That installer starts listening for owned-field changes at construction and fills the tree
 * during install, before the base class installs its own keywords.
 */
package jetbrains.charisma.customfields.complex.ownedField

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.BundleCustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component("singleOwnedFieldType")
class SingleOwnedFieldType : SingleBundleFieldType<Entity>(), OwnedFieldType {
    /**
     * Keyword installer for individual owned-field elements, separate from the field-name
     * installer that createInstaller returns.
     */
    private val additionalInstaller: XdEntityKeywordInstaller<XdOwnedField, BaseFieldValue<XdOwnedField>>
            = createAdditionalInstaller()

    /**
     * Runs during construction, before init below and before install, so element changes are
     * tracked from the start.
     */
    init {
        additionalInstaller.listen()
    }

    @PostConstruct
    fun init() {
        // Sets the type name, localized presentation key and desktop and mobile editor names after
        // Spring injection.
        setName("ownedField[1]")
        setNamePresentation("youtrack.customfieldtype.singleownedField")
        setEditor("SingleBundleSelectorEditor")
        setEditorMobile("SingleBundleSelectorEditorMobile")
    }

    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserSingleBundleField>(this@SingleOwnedFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserSingleBundleField {
                return ParserSingleBundleField(entity, this@SingleOwnedFieldType)
            }
        }
    }

    override fun install() {
        // Creates an empty, wildcard-capable CUSTOM_OWNED_FIELD tree that
        // additionalInstaller.install then fills with element names.
        prefixTrees.putTree(
                OwnedFieldType.CUSTOM_OWNED_FIELD,
                WildcardPrefixCollection(PrefixTree()),
                TreeKeyLocation.MAJOR,
                TreeKeyLocation.MAJOR,
                null
        )

        // Indexes every existing owned field; later changes arrive through the listener.
        additionalInstaller.install(XdOwnedField.all().asIterable())

        super.install()
    }

    override fun getTypeName(): String {
        // The string names an ownedEnum package rather than this class's package, so it is not
        // derived from the class name.
        return "jetbrains.charisma.customfields.complex.ownedEnum.SingleOwnedFieldType"
    }

    override fun getValueType(): String =
        XdOwnedField.entityType

    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdOwnedField>(this)
    }

    companion object {
        fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdOwnedField, BaseFieldValue<XdOwnedField>> {
            // Each element becomes a keyword spelled by its name, inserted into the
            // CUSTOM_OWNED_FIELD tree.
            return object : XdSpaceSeparatedInstaller<XdOwnedField>(OwnedFieldType.CUSTOM_OWNED_FIELD) {
                override fun getOption(entity: XdOwnedField): String {
                    return entity.name
                }

                /**
                 * An element is re-indexed when the base check says so or when its bundle changed,
                 * because the bundle is carried in the created field value.
                 */
                override fun requiresUpdate(old: XdOwnedField, current: XdOwnedField):Boolean {
                    return super.requiresUpdate(old, current) ||
                            old.hasChanges(XdField::bundle)
                }

                override fun createFieldValue(entity: XdOwnedField, matchingStart: Int): BaseFieldValue<XdOwnedField>? {
                    // Elements without a bundle yield null, so no field value is created for them.
                    entity.bundle?.let {
                        return BundleCustomFieldValue(entity, it, matchingStart, singleOwnedFieldType)
                    }
                    return null
                }

                override fun listen() {
                    // Registers on the shared transientEntityStore so XdOwnedField changes reach
                    // this installer.
                    XdOwnedField.addListener(transientEntityStore, this)
                }
            }
        }
    }
}

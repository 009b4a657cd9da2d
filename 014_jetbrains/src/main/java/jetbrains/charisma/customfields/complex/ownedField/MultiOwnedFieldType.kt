/*
 * Registers, as the Spring bean multiOwnedFieldType, the custom field type whose values are
 * several OwnedBundle elements stored as XdOwnedField entities. After Spring builds it, init sets
 * its name, presentation key and desktop and mobile editors. The query parser gets field objects
 * from it in two ways: createInstaller for fields defined by a prototype, and
 * createAloneCustomField for a field on its own. getValueType ties stored values to the
 * XdOwnedField entity type.
 */
package jetbrains.charisma.customfields.complex.ownedField

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserMultiBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

import org.springframework.stereotype.Component

@Component("multiOwnedFieldType")
class MultiOwnedFieldType : MultiBundleFieldType<Entity>(), OwnedFieldType {

    @PostConstruct
    public fun init() {
        name = "ownedField[*]"
        namePresentation = "youtrack.customfieldtype.multipleownedField"
        editor = "MultiBundleSelectorEditor"
        editorMobile = "MultiBundleSelectorEditorMobile"
    }

    override fun getTypeName(): String {
        return "jetbrains.charisma.customfields.complex.ownedEnum.MultiOwnedFieldType"
    }

    override fun createInstaller(): CustomFieldInstaller {
        // Each prototype becomes a ParserMultiBundleField that points back to this type instance
        // through the qualified this, not to the anonymous installer.
        return object : CustomFieldKeyWordInstaller<ParserMultiBundleField>(this@MultiOwnedFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserMultiBundleField {
                return ParserMultiBundleField(entity, this@MultiOwnedFieldType)
            }
        }
    }

    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdOwnedField>(this)
    }

    override fun getValueType(): String {
        return XdOwnedField.entityType
    }
}

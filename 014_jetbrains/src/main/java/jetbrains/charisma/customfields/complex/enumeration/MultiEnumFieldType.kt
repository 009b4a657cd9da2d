/*
 * Defines the Spring bean for multi-value enum custom fields. Display and editor names are set
 * after construction. The bean supplies a query-parser installer and a standalone parser field,
 * both bound to this type. Bundle creation, tree keys and the key come from EnumType.
 */
package jetbrains.charisma.customfields.complex.enumeration

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserMultiBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

import org.springframework.stereotype.Component

@Component("multiEnumFieldType")
class MultiEnumFieldType : MultiBundleFieldType<Entity>(), EnumType {

    /**
     * Runs after Spring builds the bean, so these names are unset until then.
     */
    @PostConstruct
    fun init() {
        name = "enum[*]"
        namePresentation = "youtrack.customfieldtype.multipleEnum"
        editorMobile = "MultiBundleSelectorEditorMobile"
        editor = "MultiBundleSelectorEditor"
    }

    override fun createInstaller(): CustomFieldInstaller {
        // For each field prototype the parser sees, the installer yields a multi-bundle parser
        // field tied to this bean.
        return object : CustomFieldKeyWordInstaller<ParserMultiBundleField>(this@MultiEnumFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserMultiBundleField {
                return ParserMultiBundleField(entity, this@MultiEnumFieldType)
            }
        }
    }

    override fun getValueType(): String {
        // This is the same XdEnumField imported above, written out in full.
        return jetbrains.charisma.customfields.persistence.fields.XdEnumField.entityType
    }

    /**
     * Builds a bundle parser field not bound to any one prototype.
     */
    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdEnumField>(this)
    }

    override fun createBundle(name: String): Entity {
        // super<EnumType> selects EnumType's implementation among the supertypes. getTreeKeys and
        // getKey below follow the same pattern.
        return super<EnumType>.createBundle(name)
    }

    override fun getTreeKeys(): Iterable<String> {
        return super<EnumType>.getTreeKeys()
    }

    override fun getKey(): String {
        return super<EnumType>.getKey()
    }
}

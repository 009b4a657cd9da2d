package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.user.parser.ParserAloneUserField
import jetbrains.charisma.customfields.complex.user.parser.ParserUserField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.keyword.BaseField

abstract class XdUserFieldType<V : Any> : UserFieldType<V>() {
    override fun createAloneCustomField(): BaseField {
        return ParserAloneUserField(this)
    }

    protected fun createInstaller(isMultivalue: Boolean): CustomFieldKeyWordInstaller<*> {
        // The anonymous subclass binds the installer to this field type; each prototype of the type
        // becomes a user field, multi-valued or not.
        return object : CustomFieldKeyWordInstaller<ParserUserField>(this@XdUserFieldType) {
            override fun toField(entity: XdCustomFieldPrototype) = ParserUserField(entity, isMultivalue, this@XdUserFieldType)
        }
    }
}

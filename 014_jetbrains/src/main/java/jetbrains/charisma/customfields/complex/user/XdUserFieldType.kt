package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.user.parser.ParserAloneUserField
import jetbrains.charisma.smartui.keyword.BaseField

abstract class XdUserFieldType<V : Any> : UserFieldType<V>() {
    override fun createAloneCustomField(): BaseField {
        return ParserAloneUserField(this)
    }

    protected fun createInstaller(isMultivalue: Boolean): CustomFieldKeyWordInstaller<*> {
        // The anonymous subclass binds the installer to this field type and its value type V.
        return object : CustomFieldKeyWordInstaller<V>(isMultivalue, this) {}
    }
}

/*
 * A bundle field value for localizable fields whose display name is the field's presentation; it
 * hands the inverse of ignoreLocalization to the bundle base class.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField

open class LocalizableBundleCustomFieldValue<T : XdLocalizableField>(field: T,
                                                                bundle: XdFieldBundle<*>,
                                                                matchingStart: Int,
                                                                customFieldType: BundleCustomFieldType<*>,
                                                                ignoreLocalization: Boolean) : BundleCustomFieldValue<T>(field, bundle, matchingStart, customFieldType, !ignoreLocalization) {

    override fun getName(value: T) = value.presentation
}

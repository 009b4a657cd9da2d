/*
 * A Spring bean under its default name that converts a field from the single owned-field type to
 * the multi one. init sets its name, its localized label and its source and target types after
 * construction.
 */
package jetbrains.charisma.customfields.complex.ownedField

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter

import org.springframework.stereotype.Component

@Component
public class OwnedFieldSingleToMultiTypeConverter : SingleToMultiTypeConverter() {

    @PostConstruct
    public fun init() {
        name = "SingleToMultiOwnedFieldTypeConverter"
        localizedNameGetter = Localization.ownedSingleToMulti
        from = singleOwnedFieldType
        to = multiOwnedFieldType
    }

}

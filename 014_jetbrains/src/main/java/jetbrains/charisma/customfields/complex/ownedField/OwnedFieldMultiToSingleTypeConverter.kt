/*
 * Spring bean multipleToSingleOwnedFieldTypeConverter, which converts a field from the multi
 * owned-field type to the single one. After construction, init sets its name, its localized label
 * and its source and target types.
 */
package jetbrains.charisma.customfields.complex.ownedField

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleMultiToSingleTypeConverter

import org.springframework.stereotype.Component

@Component("multipleToSingleOwnedFieldTypeConverter")
public class OwnedFieldMultiToSingleTypeConverter : BundleMultiToSingleTypeConverter() {

    @PostConstruct
    public fun init() {
        name = "MultiToSingleOwnedFieldTypeConverter"
        localizedNameGetter = Localization.ownedMultiToSingle
        // from and to come from the ServiceLocator accessors, so both type beans are looked up
        // here at init time.
        from = multiOwnedFieldType
        to = singleOwnedFieldType
    }

}

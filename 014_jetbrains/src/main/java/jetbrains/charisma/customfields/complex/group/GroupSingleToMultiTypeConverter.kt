/*
 * Spring component that, after injection, configures the generic single-to-multi converter to turn
 * single group fields into multi group fields.
 */
package jetbrains.charisma.customfields.complex.group

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter
import org.springframework.stereotype.Component

@Component("groupFieldTypeConverter")
class GroupSingleToMultiTypeConverter : SingleToMultiTypeConverter() {

    @PostConstruct
    fun init() {
        name = "SingleToMultiGroupFieldTypeConverter"
        localizedNameGetter = Localization.groupSingleToMulti
        from = singleGroupFieldType
        to = multiGroupFieldType
    }
}

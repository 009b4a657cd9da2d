/*
 * Exposes the comparator registered as the baseCustomFieldValueComparator bean, looking it up
 * through the service locator on every read.
 */
@file:JvmName("DefaultCustomFieldComparatorKt")

package jetbrains.charisma.customfields.parser

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IFieldValue

val baseCustomFieldValueComparator: Comparator<IFieldValue<*>?> get() {
    return ServiceLocator.bean<Comparator<IFieldValue<*>?>>("baseCustomFieldValueComparator")
}

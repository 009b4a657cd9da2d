/*
 * Top-level accessors that look up the two owned-field type beans by name through ServiceLocator
 * on every read and cast them.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleOwnedFieldType: SingleOwnedFieldType get() {
    return ServiceLocator.getBean("singleOwnedFieldType") as SingleOwnedFieldType
}

val multiOwnedFieldType: MultiOwnedFieldType get() {
    return ServiceLocator.getBean("multiOwnedFieldType") as MultiOwnedFieldType
}

package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getSingleOwnedFieldType(): SingleOwnedFieldType {
    return ServiceLocator.getBean("singleOwnedFieldType") as SingleOwnedFieldType
}

fun getMultiOwnedFieldType(): MultiOwnedFieldType {
    return ServiceLocator.getBean("multiOwnedFieldType") as MultiOwnedFieldType
}

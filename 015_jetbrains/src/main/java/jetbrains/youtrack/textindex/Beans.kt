package jetbrains.youtrack.textindex

import jetbrains.exodus.textindex.TextIndexMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looked up by bean name on every access.
 */
val textIndexMetaData: TextIndexMetaData
    get() = ServiceLocator.getBean("textIndexMetaData") as TextIndexMetaData

/*
 * Registers localizable field values in a prefix tree keyed by the words of their presentation.
 * Outside the default locale, a value is also registered under its raw name when that name differs
 * from the presentation. add and remove apply the same condition, so both keys are registered and
 * dropped together.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.parser.XdOptionKeyInstaller
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import kotlin.Pair
import kotlinx.dnq.util.hasChanges

abstract class LocalizableFieldValueInstaller<T : XdLocalizableField>(treeKey: String) : XdOptionKeyInstaller<T>(treeKey) {

    override fun getOption(entity: T) = entity.presentation

    /**
     * Presentation and name both produce tree keys, so a change to either forces re-registration.
     */
    override fun requiresUpdate(old: T, current: T) = old.hasChanges(XdLocalizableField::presentation) ||
            old.hasChanges(XdField::name)

    /**
     * Each word of the presentation becomes a key, with splitting started at offset 0.
     */
    override fun getKey(entity: T): Iterable<Pair<String, Int>> = PrefixTreeInstaller.splitWords(getOption(entity), 0)

    override fun add(entity: T) {
        super.add(entity)

        // In a non-default locale, name "Open" with presentation "Offen" adds the extra key
        // "Open". Name "open" with presentation "Open" adds none, because the comparison ignores
        // case.
        if (hasNotLocalizedName(entity)) {
            // No extra key is added when the subclass returns no value.
            createUnsuggestableValue(entity)?.also {
                add(treeKey, entity.name, it)
            }
        }
    }

    private fun hasNotLocalizedName(entity: T) =
            !localizationService.isDefaultLocale &&
                    !entity.name.equals(entity.presentation, true)

    abstract fun createUnsuggestableValue(entity: T): BaseFieldValue<T>?

    override fun remove(entity: T) {
        super.remove(entity)

        // Uses the same test as add, so the name key is dropped only if locale and name still
        // match what add saw.
        if (hasNotLocalizedName(entity)) {
            remove(treeKey, entity.name, createParamPredicate(entity))
        }
    }
}

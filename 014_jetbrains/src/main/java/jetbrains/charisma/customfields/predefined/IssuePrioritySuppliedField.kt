/*
 * Supplies the predefined priority field as a Spring component with the name "issuePriority",
 * backed by a single-value enum field type. Five fixed priorities, each with a color and a sort
 * position, also serve as translatable values. createBundle makes an enum bundle and fills it with
 * one stored value per priority, named in the default locale. The inherited localization ids are
 * set after Spring creates the bean.
 */
package jetbrains.charisma.customfields.predefined

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.customfields.TranslatableBundleValuesProvider
import jetbrains.youtrack.api.l10n.TranslatableEnum
import jetbrains.youtrack.api.l10n.localizer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("issuePriority")
class IssuePrioritySuppliedField : BaseBundleSuppliedField(), TranslatableBundleValuesProvider {
    /**
     * Values come from the enum in declaration order, so SHOW_STOPPER is first and MINOR last.
     */
    override fun getValues(): Iterable<TranslatableEnum> = Priorities.values().toList()

    /**
     * In declaration order, color falls from 20 to 16 while valueOrdinal rises from 0 to 4; create
     * copies them to colorIndex and ordinal.
     */
    enum class Priorities(val color: Int, val valueOrdinal: Int, private val localizationId: String) : TranslatableEnum {

        SHOW_STOPPER(20, 0, "youtrack.priority.show_stopper"),
        CRITICAL(19, 1, "youtrack.priority.critical"),
        MAJOR(18, 2, "youtrack.priority.major"),
        NORMAL(17, 3, "youtrack.priority.normal"),
        MINOR(16, 4, "youtrack.priority.minor");

        override fun presentation(locale: Locale): String = localizer.getMsgInLocale(localizationId, locale)
        override fun presentation() = presentation(ApplicationMetaDataImpl.getLocale())

        // The stored name uses the default locale, so the name of NORMAL's stored value equals
        // getDefaultValueName's result.
        fun create(bundle: XdEnumFieldsBundle) = XdEnumField.new {
            this.bundle = bundle
            this.name = presentation(LocaleUtil.DEFAULT_LOCALE)
            // A localized name is kept only for a non-default application locale
            if (LocaleUtil.DEFAULT_LOCALE != ApplicationMetaDataImpl.getLocale() && this.name != this.presentation) {
                localizedName = presentation()
            }
            ordinal = valueOrdinal
            colorIndex = color
        }
    }

    /**
     * Spring calls this once after construction, so the inherited fields hold these ids before the
     * bean is used.
     */
    @PostConstruct
    fun init() {
        ordinal = 0
        emptyFieldTextLocalizationId = Localization.noPriority
        fieldNameLocalizationId = Localization.priorityName
        fieldBundleLocalizationId = Localization.priorityBundleName
    }

    /**
     * The default value is NORMAL, presented in the default locale, like the stored value names.
     */
    override fun getDefaultValueName(): String = Priorities.NORMAL.presentation(LocaleUtil.DEFAULT_LOCALE)

    override fun getCustomFieldType(): CustomFieldType<*, *> = singleEnumFieldType

    /**
     * The entity is wrapped with toXd, so only enum bundles match.
     */
    override fun bundleMatchesType(bundle: Entity) = bundle.toXd<XdEntity>() is XdEnumFieldsBundle

    /**
     * All five priorities are added when the bundle is created, so a new bundle never starts
     * empty.
     */
    override fun createBundle(name: String): Entity = XdEnumFieldsBundle.new { this.name = name }.apply {
        Priorities.values().forEach { it.create(this) }
    }.entity

}

/*
 * Supplies the predefined issue type field as a single-enum custom field, registered as a Spring
 * component named "issueType". After construction, init fixes the field's ordinal and localization
 * ids. createBundle builds an enum bundle and fills it with values from the nested Types enum,
 * leaving out the deprecated types. Each Types constant keeps a stored ordinal and a localization
 * key. It can render itself in the application locale or in a given locale, and create turns it
 * into a persisted enum value.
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

@Component("issueType")
class IssueTypeSuppliedField : BaseBundleSuppliedField(), TranslatableBundleValuesProvider {
    /**
     * Runs once after the container builds the bean. Sets ordinal 1 and the localization ids for
     * the empty text, the field name and the bundle name.
     */
    @PostConstruct
    fun init() {
        ordinal = 1
        emptyFieldTextLocalizationId = Localization.noType
        fieldNameLocalizationId = Localization.typeName
        fieldBundleLocalizationId = Localization.typeBundleName
    }

    /**
     * The default value name follows the default locale, like the stored value names.
     */
    override fun getDefaultValueName(): String = Types.BUG.presentation(LocaleUtil.DEFAULT_LOCALE)

    override fun getCustomFieldType(): CustomFieldType<*, *> = singleEnumFieldType

    /**
     * Creates the bundle with the given name and adds one value per non-deprecated type. The two
     * deprecated types are skipped, so eight values are created with ordinals 0 through 7.
     */
    override fun createBundle(name: String): Entity {
        val bundle = XdEnumFieldsBundle.new { this.name = name }
        Types.values().filter { !it.deprecated }.forEach { it.create(bundle) }
        return bundle.entity
    }

    /**
     * A bundle matches only when its entity wraps an enum fields bundle.
     */
    override fun bundleMatchesType(bundle: Entity): Boolean {
        return bundle.toXd<XdEntity>() is XdEnumFieldsBundle
    }

    /**
     * Returns every type, including the deprecated ones, so translations still cover them.
     */
    override fun getValues(): Iterable<TranslatableEnum> = Types.values().asIterable()

    /**
     * valueOrdinal becomes the stored ordinal of the created value. Deprecated constants stay
     * resolvable but are never added to new bundles.
     */
    enum class Types private constructor(
        val valueOrdinal: Int,
        private val localizationId: String,
        val deprecated: Boolean = false
    ) :
        TranslatableEnum {

        BUG(0, "youtrack.type.bug"),
        COSMETICS(1, "youtrack.type.cosmetics"),
        EXCEPTION(2, "youtrack.type.exception"),
        FEATURE(3, "youtrack.type.feature"),
        TASK(4, "youtrack.type.task"),
        USABILITY_PROBLEM(5, "youtrack.type.usability_problem"),
        PERFORMANCE_PROBLEM(6, "youtrack.type.performance_problem"),
        EPIC(7, "youtrack.type.epic"),

        META_ISSUE_DEPRECATED(8, "youtrack.type.meta_issue", true),
        AUTO_REPORTED_EXCEPTION_DEPRECATED(9, "youtrack.type.auto_reported_exception", true);

        override fun presentation(): String {
            return presentation(ApplicationMetaDataImpl.getLocale())
        }

        override fun presentation(locale: Locale): String {
            return localizer.getMsgInLocale(localizationId, locale)
        }

        // The name is always stored in the default locale. localizedName is set only when the
        // application locale differs from the default and the stored name differs from the value's
        // presentation. When both locales are the default, no localized name is written.
        fun create(bundle: XdEnumFieldsBundle): XdEnumField {
            return XdEnumField.new {
                this.bundle = bundle
                this.name = this@Types.presentation(LocaleUtil.DEFAULT_LOCALE)
                if (LocaleUtil.DEFAULT_LOCALE != ApplicationMetaDataImpl.getLocale() && this.name != this.presentation) {
                    this.localizedName = this@Types.presentation()
                }
                this.ordinal = valueOrdinal
            }
        }
    }
}

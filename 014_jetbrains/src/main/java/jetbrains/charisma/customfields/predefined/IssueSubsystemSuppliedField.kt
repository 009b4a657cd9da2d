/*
 * Spring bean for the subsystem supplied field, holding a single owned-field value from an
 * owned-field bundle. init sets its ordinal and localization ids. The overrides give no default
 * value name and build defaults whose null value text is the empty-field text. They also supply a
 * check that accepts only owned-field bundles.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.complex.ownedField.singleOwnedFieldType
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("issueSubsystem")
class IssueSubsystemSuppliedField : BaseBundleSuppliedField() {

    @PostConstruct
    fun init() {
        ordinal = 4
        emptyFieldTextLocalizationId = Localization.noSubsystem
        fieldNameLocalizationId = Localization.subsystemName
        aliasesLocalizationId = Localization.subsystemAliases
    }

    override fun getDefaultValueName(): String? = null

    override fun getCustomFieldType(): CustomFieldType<*, *> = singleOwnedFieldType

    override fun createDefaults(): Entity = XdBundleCustomFieldDefaults.new { nullValueText = emptyFieldText }.entity

    /**
     * Creates an empty XdOwnedFieldBundle without setting a name or adding values, and returns its
     * store entity.
     */
    override fun createBundle(name: String): Entity = XdOwnedFieldBundle.new().entity

    /**
     * Returns true only when the typed wrapper of the bundle is an XdOwnedFieldBundle.
     */
    override fun bundleMatchesType(bundle: Entity) = bundle.toXd<XdEntity>() is XdOwnedFieldBundle
}

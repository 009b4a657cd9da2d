/*
 * Spring bean for the fixed-in-build supplied field, a single build value kept in a builds bundle.
 * init sets its ordinal, hides it by default and sets its localization ids. The overrides allow a
 * null value with no default value name. They also create defaults whose null text is the
 * empty-field text, and create or recognize builds bundles.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.build.singleBuildFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("issueFixBuild")
class IssueBuildSuppliedField : BaseBundleSuppliedField() {
    @PostConstruct
    fun init() {
        ordinal = 7
        visibleByDefault = false
        emptyFieldTextLocalizationId = Localization.noFixedInBuild
        fieldNameLocalizationId = Localization.fixedInBuildName
        aliasesLocalizationId = Localization.fixedInBuildAliases
        fieldBundleLocalizationId = Localization.fixedInBuildBundleName
    }

    /**
     * A null default value name goes together with canHaveNullValue returning true on the next
     * line.
     */
    override fun getDefaultValueName(): String? = null
    override fun canHaveNullValue(): Boolean = true
    override fun getCustomFieldType(): CustomFieldType<*, *> = singleBuildFieldType

    override fun createDefaults(): Entity = XdBundleCustomFieldDefaults.new { nullValueText = emptyFieldText }.entity

    /**
     * Only the given name is set on the new XdBuildsBundle, and the bundle starts with no builds.
     */
    override fun createBundle(name: String): Entity = XdBuildsBundle.new { this.name = name }.entity

    /**
     * Accepts a bundle only when its typed wrapper is an XdBuildsBundle, and returns false for any
     * other bundle kind.
     */
    override fun bundleMatchesType(bundle: Entity) = bundle.toXd<XdEntity>() is XdBuildsBundle
}

/*
 * Spring bean for the affected-versions supplied field. After construction, init sets its ordinal
 * and localization ids. The rest of its version field behavior is inherited from
 * IssueVersionsSuppliedField.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.charisma.service.issueFixVersions

import org.springframework.stereotype.Component

@Component("issueAffectedVersions")
class IssueAffectedVersionsSuppliedField : IssueVersionsSuppliedField() {

    @PostConstruct
    fun init() {
        ordinal = 6
        emptyFieldTextLocalizationId = Localization.noAffectedVersion
        fieldNameLocalizationId = Localization.affectedVersionsName
        fieldBundleLocalizationId = Localization.affectedVersionsBundleName
        aliasesLocalizationId = Localization.affectedVersionsAliases
    }

    /**
     * Returns the issueFixVersions field from the service package as this field's pair, and
     * IssueFixVersionsSuppliedField returns issueAffectedVersions in turn.
     */
    override fun getPairedField(): SuppliedField {
        return issueFixVersions
    }
}

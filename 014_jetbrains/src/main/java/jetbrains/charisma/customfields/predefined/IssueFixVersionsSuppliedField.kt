/*
 * Spring bean for the fix-versions supplied field. After construction, init sets its ordinal and
 * localization ids. The version field behavior is inherited from IssueVersionsSuppliedField.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.charisma.service.issueAffectedVersions

import org.springframework.stereotype.Component

@Component("issueFixVersions")
class IssueFixVersionsSuppliedField : IssueVersionsSuppliedField() {

    @PostConstruct
    fun init() {
        ordinal = 5
        emptyFieldTextLocalizationId = Localization.noFixVersions
        fieldNameLocalizationId = Localization.fixVersionsName
        fieldBundleLocalizationId = Localization.fixVersionsBundleName
        aliasesLocalizationId = Localization.fixVersionsAliases
    }

    /**
     * Pairs with the issueAffectedVersions field, whose class returns issueFixVersions as its own
     * pair.
     */
    override fun getPairedField(): SuppliedField {
        return issueAffectedVersions
    }
}

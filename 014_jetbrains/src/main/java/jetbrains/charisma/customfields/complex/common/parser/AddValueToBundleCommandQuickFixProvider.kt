/*
 * Offers a command quick fix that adds a typed value that is not yet known to the bundle behind a
 * bundle-typed custom field. provideFixes checks the field, the value and each selected project's
 * project field, and runs any registered checkers. It returns one fix only when all selected
 * projects share a single bundle that the user may update. The fix keeps the bundle, the prototype
 * and the value, exposes them as string params and an id, and creates the element when applied.
 */
package jetbrains.charisma.customfields.complex.common.parser

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.CommandQuickFixProvider
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class AddValueToBundleCommandQuickFixProvider : CommandQuickFixProvider {

    /**
     * The checkers the context holds; none is a valid list.
     */
    @Autowired(required = false)
    var checkers: List<CanAddValueToBundleAdditionalChecker> = emptyList()

    /**
     * Returns null, not an empty collection, whenever no fix applies, so each early return below
     * means no fix is offered.
     */
    override fun provideFixes(field: IField?, value: String?, context: IContext): Collection<CommandQuickFix>? {
        if (field !is CategorizedCustomField) return null
        if (value.isNullOrEmpty()) return null

        val prototype = field.prototype
        if (prototype.type !is BundleCustomFieldType<*>) return null

        val contextProjects = context.selectedProjects.map { it.toXd<XdProject>() }

        var canHelp = true
        var projectFieldBundles = HashSet<XdFieldBundle<*>>()

        for (project in contextProjects) {
            // A project whose field for this prototype is missing or not bundle-backed stops the
            // whole lookup with null.
            val pcf = prototype.getProjectCustomField(project) as? XdBundleProjectCustomField ?: return null

            // The break only leaves the checker loop, so the project loop still runs to the end,
            // but canHelp stays false and the check below rejects the fix.
            for (checker in checkers) {
                if (!checker.canApplyQuickFix(pcf)) {
                    canHelp = false
                    break
                }
            }
            projectFieldBundles.add(pcf.bundle)
        }

        if (!canHelp) return null
        // Example: two projects with different bundles give a size of 2 and return null; no
        // selected projects give a size of 0 and return null as well.
        if (projectFieldBundles.size != 1) return null

        val targetBundle = projectFieldBundles.first()
        // Update access is checked before the fix is offered, so a user without that right never
        // sees it.
        if (!targetBundle.isAccessible(Operation.UPDATE)) {
            return null
        }

        return setOf(AddValueToBundleQuickFix(targetBundle, prototype, value))
    }

    interface CanAddValueToBundleAdditionalChecker {
        fun canApplyQuickFix(field: XdProjectCustomField): Boolean
    }

    class AddValueToBundleQuickFix(
        private @JsonIgnore val bundle: XdFieldBundle<*>,
        private @JsonIgnore val field: XdCustomFieldPrototype,
        private val valueToAdd: String
    ) : CommandQuickFix {
        override fun getFixType() = "addValueToBundle"

        @JsonIgnore
        override fun getContext(): Map<String, Any> {
            val result = HashMap<String, Any>()
            result["bundle"] = bundle.entity
            result["field"] = field.entity
            return result
        }

        override fun getParams(): Map<String, String> {
            val result = HashMap<String, String>()
            result["valueToAdd"] = valueToAdd
            result["bundleId"] = bundle.entityId.toString()
            result["bundleName"] = bundle.name
            return result
        }

        override fun getButtonMessage() = Localization.quickFixAdd()

        /**
         * The message gets the literal placeholder {{valueToAdd}}, which matches the key that
         * getParams uses, rather than the value itself.
         */
        override fun getMessage() = Localization.quickFixAddDescription("{{valueToAdd}}", field.presentation);

        override fun apply() {
            // If update access is gone by the time the fix is applied, apply does nothing and
            // raises no error.
            if (bundle.isAccessible(Operation.UPDATE)) {
                bundle.createElement(valueToAdd)
            }
        }

        override fun getId(): String {
            // The id joins fix type, bundle id and value, for example
            // "addValueToBundle-<bundleId>-High", so the same value for another bundle gets a
            // different id.
            return fixType + "-" + bundle.entityId + "-" + valueToAdd
        }
    }
}

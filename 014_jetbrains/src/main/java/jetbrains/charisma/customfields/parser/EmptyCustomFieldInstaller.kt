/*
 * Keeps the empty-custom-field parser entries in step with project custom fields, so that a
 * field's null-value text can be parsed as an empty value. install loads all existing project
 * custom fields. After construction, the class registers itself as a store listener to pick up
 * later changes. Only fields that can be empty are added or removed, and a change of canBeEmpty
 * counts as needing an update.
 */
package jetbrains.charisma.customfields.parser

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import org.springframework.stereotype.Component

@Component
class EmptyCustomFieldInstaller : XdSpaceSeparatedInstaller<XdProjectCustomField>(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD), IPrefixTreeInstaller {
    public override fun install() {
        install(XdProjectCustomField.all().asIterable())
    }

    @PostConstruct
    override fun listen() {
        XdProjectCustomField.addListener(LegacyStoreContainer.getStore(), this)
    }

    protected override fun add(entity: XdProjectCustomField) {
        if (entity.canBeEmpty) {
            super.add(entity)
        }
    }

    protected override fun requiresUpdate(old: XdProjectCustomField, current: XdProjectCustomField): Boolean {
        return super.requiresUpdate(old, current) || old.canBeEmpty != current.canBeEmpty
    }

    protected override fun remove(entity: XdProjectCustomField) {
        if (entity.canBeEmpty) {
            super.remove(entity)
        }
    }

    protected override fun getOption(entity: XdProjectCustomField): String {
        // A field with no null-value text yields an empty option string.
        return entity.nullValueText ?: ""
    }

    protected override fun createFieldValue(entity: XdProjectCustomField, matchingStart: Int): BaseFieldValue<XdProjectCustomField>? {
        // matchingStart is handed to the value unchanged.
        return EmptyCustomFieldValue(entity, matchingStart)
    }
}

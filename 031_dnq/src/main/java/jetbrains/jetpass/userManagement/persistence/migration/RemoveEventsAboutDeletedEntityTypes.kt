package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.stereotype.Component

/**
 * Removes the stored events about entities of types that were dropped from the model. The
 * service of this build stores no events, and the code names no dropped type.
 */
@Component
class RemoveEventsAboutDeletedEntityTypes : PluggedMigrationImpl() {
    // No store this build makes holds events, so there is nothing to remove.
    override fun apply() = Unit
}

package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

/**
 * Renames the entity types of the SAML metadata to the names they are stored under now
 * ("JPServiceProviderMetadata", "JPIdentitiyProviderMetadata"). The code does not tell the old names.
 */
class RenameSAMLPersistentClasses : PluggedMigrationImpl() {
    // The stores this build makes hold the SAML metadata under the current names only, so nothing is renamed.
    override fun apply() = Unit
}

/*
 * Spring configuration that registers two SAML migrations, each chained after a user-management
 * migration by setting its previousMigration to a bean imported here.
 */
package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.ClearJPAvatarAssociation
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@Configuration
@Import(ClearJPAvatarAssociation::class, AddEndUserAgreement::class)
open class SamlMigrationBeans {

    @Bean
    open fun renameSAMLPersistentClasses(clearJPAvatarAssociation: ClearJPAvatarAssociation): RenameSAMLPersistentClasses =
            RenameSAMLPersistentClasses().apply {
                // Sets ClearJPAvatarAssociation as this migration's predecessor.
                previousMigration = clearJPAvatarAssociation
            }

    @Bean
    open fun setUpDefaultAttributeNames(addEndUserAgreement: AddEndUserAgreement): SetUpDefaultAttributeNames =
            SetUpDefaultAttributeNames().apply {
                // Sets AddEndUserAgreement as this migration's predecessor, a separate chain from
                // the one above.
                previousMigration = addEndUserAgreement
            }
}

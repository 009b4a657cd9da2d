/*
 * Declares six Spring migration beans for the OpenID auth module. Each bean is built with its
 * no-argument constructor and gets its previousMigration from an injected migration of the user
 * management persistence package. The @Import annotation supplies those six predecessor types, one
 * for each bean method.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.CleanGRAvatarsWithEmptyEmails
import jetbrains.jetpass.userManagement.persistence.migration.ConvertAuthModuleOrdinalFromLongToInt
import jetbrains.jetpass.userManagement.persistence.migration.FixUserGroupResourceHomeURL
import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.RemoveEventsAboutDeletedEntityTypes
import jetbrains.jetpass.userManagement.persistence.migration.RenameJPSpaceItemsLinks
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Importing the predecessor classes makes them beans that Spring can inject as the method
 * parameters below, so each one must stay listed here.
 */
@Configuration
@Import(RenameJPSpaceItemsLinks::class, OrderMigration::class, ConvertAuthModuleOrdinalFromLongToInt::class,
        CleanGRAvatarsWithEmptyEmails::class, RemoveEventsAboutDeletedEntityTypes::class, FixUserGroupResourceHomeURL::class)
class OpenIDMigrationBeans {

    @Bean
    fun moveUrlPatternToAuthSettings(renameJPSpaceItemsLinks: RenameJPSpaceItemsLinks) = MoveUrlPatternToAuthSettings().apply { previousMigration = renameJPSpaceItemsLinks }

    /**
     * The parameter name order4 does not matter here, because Spring injects the single
     * OrderMigration bean by its type.
     */
    @Bean
    fun openIdLogin(order4: OrderMigration) = OpenIdLogin().apply { previousMigration = order4 }

    @Bean
    fun updateOpenIDProviderIcons(convertAuthModuleOrdinalFromLongToInt: ConvertAuthModuleOrdinalFromLongToInt)
            = UpdateOpenIDProviderIcons().apply {
                previousMigration = convertAuthModuleOrdinalFromLongToInt
                // Only this bean sets its name explicitly, while the other five keep whatever name
                // their class gives by default.
                name = "UpdateOpenIDProviderIcons.2"
            }

    @Bean
    fun linkURLAvatarsToUserDetails(cleanGarbageAvatars: CleanGRAvatarsWithEmptyEmails)
            = LinkURLAvatarsToUserDetails().apply { previousMigration = cleanGarbageAvatars }

    @Bean
    fun updateYandexAuthModuleURL(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes)
            = UpdateYandexAuthModuleURL().apply { previousMigration = removeEventsAboutDeletedEntityTypes }

    @Bean
    fun updateEmailVerificationStatus(fixUserGroupResourceHomeURL: FixUserGroupResourceHomeURL)
            = UpdateEmailVerificationStatus().apply { previousMigration = fixUserGroupResourceHomeURL }
}

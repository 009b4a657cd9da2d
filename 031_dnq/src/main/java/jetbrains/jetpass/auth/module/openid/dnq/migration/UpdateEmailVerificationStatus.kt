/*
 * Marks as verified every email of OpenID details whose auth module URL is in a fixed set of
 * providers.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.asSequence
import kotlin.collections.hashSetOf

class UpdateEmailVerificationStatus : PluggedMigrationImpl() {

    override fun apply() {
        // The sequence is lazy, so the database is only read when `doUnit` calls the item source.
        val openID = XdOpenIDUserDetails.all().asSequence().filter { it.authModule.url in VERIFIED_EMAIL_PROVIDER_AUTH_URLS }
        RefactoringUtil.doUnit(
                {
                    openID.flatMap { it.emails.asSequence() }.asIterable()
                },
                {
                    // Already verified emails are skipped.
                    if (!it.isVerified) {
                        it.verify()
                    }
                },
                "Verified emails couter: %d"
        )
    }
}

/**
 * Matching is exact string equality, so a trailing slash or a different scheme is not found in
 * this set.
 */
private val VERIFIED_EMAIL_PROVIDER_AUTH_URLS = hashSetOf(
        "https://me.yahoo.com",
        "http://openid.aol.com"
)

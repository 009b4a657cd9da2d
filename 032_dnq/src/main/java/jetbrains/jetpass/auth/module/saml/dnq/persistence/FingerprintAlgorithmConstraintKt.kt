/*
 * Lets a property constraint builder attach the fingerprint algorithm check to a string property.
 */
@file:JvmName("FingerprintAlgorithmConstraintKt")

package jetbrains.jetpass.auth.module.saml.dnq.persistence

import kotlinx.dnq.simple.PropertyConstraintBuilder

fun PropertyConstraintBuilder<*, String>.fingerprintAlgorithm() {
    this.constraints.add(FingerprintAlgorithmConstraint())
}

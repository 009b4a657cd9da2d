/*
 * A JAX-RS feature that registers the binder obtained from the bean delegate, returning true to
 * report the feature as enabled.
 */
package jetbrains.jetpass.saml.impl.rest

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.spring.bean

@Provider
internal class SAMLDAOProvider : Feature {

  val springToHk2Binder by bean<SpringToHk2Binder>()

  override fun configure(context: FeatureContext): Boolean {
    context.register(springToHk2Binder)
    return true
  }
}

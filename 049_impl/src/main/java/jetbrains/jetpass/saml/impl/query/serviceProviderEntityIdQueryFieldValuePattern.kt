/*
 * Defines a query value pattern that matches and auto-completes service provider metadata by SAML
 * entity ID. It has the same structure as the assertion consumer URL and name patterns, and
 * differs only in the property, placeholder and description.
 */
package jetbrains.jetpass.saml.impl.query

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.match
import jetbrains.jetpass.dao.dnq.query.value.suggest
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

object serviceProviderEntityIdQueryFieldValuePattern : ValuePattern<String> {
  override val placeholder = "{serviceProviderEntityId}"
  override val description = "Service Provider Entity ID"
  /**
   * If the property here is changed without changing it in suggest, completions would be offered
   * that the matcher then fails to find.
   */
  override fun matcher(value: String): ValueMatcher<String> = XdServiceProviderMetadata.match(value, XdServiceProviderMetadata::samlEntityID)
  override fun suggest(matchedText: String): Iterable<NameOption> = XdServiceProviderMetadata.suggest(matchedText) {
    group = "Service Providers"
    byProperty(XdServiceProviderMetadata::samlEntityID)
  }
}

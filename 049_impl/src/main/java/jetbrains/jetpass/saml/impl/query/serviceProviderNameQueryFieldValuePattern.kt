/*
 * Defines a query value pattern that matches and auto-completes service provider metadata by name.
 * matcher builds the filter from a typed value, and suggest lists candidate names for partly typed
 * text.
 */
package jetbrains.jetpass.saml.impl.query

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.match
import jetbrains.jetpass.dao.dnq.query.value.suggest
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

object serviceProviderNameQueryFieldValuePattern : ValuePattern<String> {
  override val placeholder = "{serviceProviderName}"
  override val description = "Service Provider Name"
  override fun matcher(value: String): ValueMatcher<String> = XdServiceProviderMetadata.match(value, XdServiceProviderMetadata::name)
  override fun suggest(matchedText: String): Iterable<NameOption> = XdServiceProviderMetadata.suggest(matchedText) {
    // This uses the same group label as the entity ID and URL patterns, so their suggestions
    // appear together under one heading.
    group = "Service Providers"
    byProperty(XdServiceProviderMetadata::name)
  }
}

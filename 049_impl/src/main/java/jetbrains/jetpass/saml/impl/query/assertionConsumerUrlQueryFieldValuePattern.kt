/*
 * Defines a query value pattern that matches and auto-completes service provider metadata by
 * assertion consumer URL. matcher turns a typed value into a ValueMatcher over that property, and
 * suggest offers completions for partly typed text.
 */
package jetbrains.jetpass.saml.impl.query

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.match
import jetbrains.jetpass.dao.dnq.query.value.suggest
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

object assertionConsumerUrlQueryFieldValuePattern : ValuePattern<String> {
  override val placeholder = "{assertionConsumerUrl}"
  override val description = "Service Provider assertion consumer URL"
  /**
   * Both matcher and suggest read assertionConsumerUrl, so suggested values are ones the matcher
   * can find.
   */
  override fun matcher(value: String): ValueMatcher<String> = XdServiceProviderMetadata.match(value, XdServiceProviderMetadata::assertionConsumerUrl)
  override fun suggest(matchedText: String): Iterable<NameOption> = XdServiceProviderMetadata.suggest(matchedText) {
    group = "Service Providers"
    byProperty(XdServiceProviderMetadata::assertionConsumerUrl)
  }
}

/*
 * Registers ten pairs of mapping objects on a TypeDescriptorBuilder that pairs
 * XdServiceProviderMetadata with ServiceProviderMetadata, calling builder.map once per pair in a
 * fixed order.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder

/**
 * As a singleton implementing a function type, it can be passed wherever a builder-configuring
 * lambda of this shape is expected.
 */
internal object ServiceProviderMetadataEventMapping : (TypeDescriptorBuilder<XdServiceProviderMetadata, out ServiceProviderMetadata>) -> Unit {
  override fun invoke(builder: TypeDescriptorBuilder<XdServiceProviderMetadata, out ServiceProviderMetadata>) {
    // Each call takes two mappings positionally, with the odd-numbered one first and its
    // even-numbered partner second.
    builder.map(ServiceProviderMetadataMapping1, ServiceProviderMetadataMapping2)
    builder.map(ServiceProviderMetadataMapping3, ServiceProviderMetadataMapping4)
    builder.map(ServiceProviderMetadataMapping5, ServiceProviderMetadataMapping6)
    builder.map(ServiceProviderMetadataMapping7, ServiceProviderMetadataMapping8)
    builder.map(ServiceProviderMetadataMapping9, ServiceProviderMetadataMapping10)
    builder.map(ServiceProviderMetadataMapping11, ServiceProviderMetadataMapping12)
    builder.map(ServiceProviderMetadataMapping13, ServiceProviderMetadataMapping14)
    builder.map(ServiceProviderMetadataMapping15, ServiceProviderMetadataMapping16)
    builder.map(ServiceProviderMetadataMapping17, ServiceProviderMetadataMapping18)
    // This is the last pair, and a new mapping needs its own map call with its partner.
    builder.map(ServiceProviderMetadataMapping19, ServiceProviderMetadataMapping20)
  }
}

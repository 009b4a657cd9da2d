/*
 * A JAX-RS Feature that switches on Jackson JSON support only when it is the selected JSON
 * feature. It reads "jersey.config.jsonFeature" and records itself as the selection for the
 * current runtime. It registers the filtering provider together with GapJacksonFeatureConfigure1
 * when entity filtering is enabled, and the plain JacksonJaxbJsonProvider otherwise.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import org.glassfish.jersey.CommonProperties
import org.glassfish.jersey.internal.util.PropertiesHelper
import org.glassfish.jersey.message.filtering.EntityFilteringFeature

class GapJacksonFeature : Feature {

    private companion object {
        val JSON_FEATURE = GapJacksonFeature::class.java.simpleName
    }

    override fun configure(context: FeatureContext): Boolean {
        // Only proceed when this feature is the selected JSON feature
        val config = context.configuration
        // Defaults to JSON_FEATURE, so when the property is unset this feature counts as selected;
        // because of ignoreCase, a value of "gapjacksonfeature" also matches.
        val jsonFeature = CommonProperties.getValue(config.properties, config.runtimeType, "jersey.config.jsonFeature", JSON_FEATURE, String::class.java)
        if (!JSON_FEATURE.equals(jsonFeature, ignoreCase = true)) {
            // Another JSON feature is selected.
            return false
        }

        // The choice is stored under the property name specific to the runtime type, client or
        // server.
        context.property(PropertiesHelper.getPropertyNameForRuntime("jersey.config.jsonFeature", config.runtimeType), JSON_FEATURE)

        // If JacksonJaxbJsonProvider is already registered, nothing more is added, but true is
        // still returned.
        if (!config.isRegistered(JacksonJaxbJsonProvider::class.java)) {
            if (EntityFilteringFeature.enabled(config)) {
                context.register(GapJacksonFeatureConfigure1())
                // The class is registered for both the reader and the writer contracts.
                context.register(GapFilteringJsonProvider::class.java, MessageBodyReader::class.java, MessageBodyWriter::class.java)
            } else
                context.register(JacksonJaxbJsonProvider::class.java, MessageBodyReader::class.java, MessageBodyWriter::class.java)
        }

        return true
    }

}

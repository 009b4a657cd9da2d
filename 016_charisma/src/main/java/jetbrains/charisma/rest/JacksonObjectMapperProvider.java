/*
 * Gives JAX-RS one preconfigured Jackson ObjectMapper for every type it asks about. The mapper
 * reads JAXB annotations, so the REST beans' @Xml* mappings also shape their JSON.
 */
package jetbrains.charisma.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import javax.ws.rs.ext.ContextResolver;

import jetbrains.mps.webr.rpc.rest.runtime.Provider;

public class JacksonObjectMapperProvider implements ContextResolver<ObjectMapper>, Provider {
  /**
   * Built once for each provider instance and returned for every call. getContext ignores the
   * requested type.
   */
  private ObjectMapper mapper = createObjectMapper();

  public JacksonObjectMapperProvider() {
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return mapper;
  }

  private static ObjectMapper createObjectMapper() {
    // Unknown JSON properties are ignored on read. Lists take their @XmlElementWrapper name as the
    // property name. JAXB annotations come first in the pair and Jackson's own annotations are the
    // fallback.
    return new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true)
      .setAnnotationIntrospector(new AnnotationIntrospectorPair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector()));
  }
}

// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

/**
 * Turns the string of a REST parameter annotated with {@link Transformer} of this reader's name
 * into its value. Registered with the REST providers.
 */
public abstract class TransformerStringReader<T> implements Provider, ParamConverterProvider {
  private final String name;

  public TransformerStringReader(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract T fromString(String source);

  /**
   * The string of a value; the base gives its toString.
   */
  public String toString(T value) {
    return value == null ? null : value.toString();
  }

  @SuppressWarnings("unchecked")
  public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
    if (annotations == null) {
      return null;
    }
    for (Annotation annotation : annotations) {
      if (annotation instanceof Transformer && name.equals(((Transformer) annotation).value())) {
        return (ParamConverter<P>) new ParamConverter<T>() {
          public T fromString(String value) {
            return value == null ? null : TransformerStringReader.this.fromString(value);
          }

          public String toString(T value) {
            return TransformerStringReader.this.toString(value);
          }
        };
      }
    }
    return null;
  }
}

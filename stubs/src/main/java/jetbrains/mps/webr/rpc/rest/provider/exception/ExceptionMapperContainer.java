// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ext.ExceptionMapper;

/**
 * The exception mappers of the REST API by the exception class each maps.
 */
public class ExceptionMapperContainer {
  private final Map<Class, ExceptionMapper> mappers = new LinkedHashMap<Class, ExceptionMapper>();

  public void setMappers(List<ExceptionMapper> list) {
    for (ExceptionMapper mapper : list) {
      mappers.put(exceptionClassOf(mapper), mapper);
    }
  }

  public Map<Class, ExceptionMapper> getMappers() {
    return mappers;
  }

  private static Class exceptionClassOf(ExceptionMapper mapper) {
    if (mapper instanceof BaseExceptionMapper) {
      return ((BaseExceptionMapper) mapper).getExceptionClass();
    }
    for (Class c = mapper.getClass(); c != null; c = c.getSuperclass()) {
      for (Type type : c.getGenericInterfaces()) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ExceptionMapper.class) {
          Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
          if (argument instanceof Class) {
            return (Class) argument;
          }
        }
      }
    }
    return Throwable.class;
  }
}

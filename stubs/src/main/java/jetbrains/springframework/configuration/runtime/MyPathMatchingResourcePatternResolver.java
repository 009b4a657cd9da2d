// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * A path-matching resolver that searches the whole class path for a pattern given without a URL
 * prefix: "**&#47;*.js" finds every .js resource in every class path directory and jar, as
 * "classpath*:**&#47;*.js" does. Patterns with a prefix ("classpath:", "classpath*:", "file:", ...)
 * and plain locations without wildcards are resolved as usual.
 */
public class MyPathMatchingResourcePatternResolver extends PathMatchingResourcePatternResolver {

  public MyPathMatchingResourcePatternResolver(ResourceLoader resourceLoader) {
    super(resourceLoader);
  }

  @Override
  public Resource[] getResources(String locationPattern) throws IOException {
    if (!hasUrlPrefix(locationPattern) && getPathMatcher().isPattern(locationPattern)) {
      String path = locationPattern.startsWith("/") ? locationPattern.substring(1) : locationPattern;
      return super.getResources(CLASSPATH_ALL_URL_PREFIX + path);
    }
    return super.getResources(locationPattern);
  }

  private static boolean hasUrlPrefix(String location) {
    int colon = location.indexOf(':');
    if (colon <= 0) {
      return false;
    }
    int slash = location.indexOf('/');
    return slash < 0 || colon < slash;
  }
}

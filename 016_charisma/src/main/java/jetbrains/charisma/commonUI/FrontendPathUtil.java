package jetbrains.charisma.commonUI;

import java.io.IOException;

import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

public class FrontendPathUtil {

  protected static Log log = LogFactory.getLog(FrontendPathUtil.class);

  public static StaticResource staticResource(String pattern) throws RuntimeException {
    try {
      Resource resource = findResource(pattern);
      return new StaticResource(resource.getFilename());
    } catch (Exception ioe) {
      if (log.isWarnEnabled()) {
        log.warn(pattern + " cannot be loaded " + ioe.getMessage());
      }
      return null;
    }
  }

  public static Resource findResource(String pattern) throws IOException {
    Resource resource = null;

    ClassLoader parent = FrontendPathUtil.class.getClassLoader();
    ResourcePatternResolver resourcePatternResolver = new MyPathMatchingResourcePatternResolver(new DefaultResourceLoader(parent));
    // Every call rescans all scripts. With several matches the first in resolver order wins; for
    // example, fragment "app" matches both app.js and myapp.js.
    Resource[] resources = resourcePatternResolver.getResources("**/*.js");

    for (Resource r : resources) {
      if (r.getFilename().contains(pattern)) {
        resource = r;
        break;
      }
    }

    if (resource == null) {
      throw new IllegalStateException("Resource not found " + pattern);
    }

    return resource;
  }
}

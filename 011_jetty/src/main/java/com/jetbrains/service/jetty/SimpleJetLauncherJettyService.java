package com.jetbrains.service.jetty;

/**
 * A bundle service served by {@link SimpleJettyService}: the web application in the service's
 * web folder, on the listen address, port and context of its service-config.properties. Named as
 * application-class in the service's service.properties.
 */
public class SimpleJetLauncherJettyService extends JetLauncherJettyService {
  @Override
  protected JettyServiceBase createJettyService() {
    return new SimpleJettyService();
  }
}

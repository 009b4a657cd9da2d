package com.jetbrains.service.jetty.context;

/**
 * Context provider for starting jetty server.
 */
public interface StartupContextProvider extends CommonContextProvider {

}

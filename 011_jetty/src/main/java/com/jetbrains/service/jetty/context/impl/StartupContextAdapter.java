/*
 * Presents a launcher StartupContext as a Jetty StartupContextProvider, adding no members of its
 * own and relying entirely on ApplicationContextAdapter for behaviour.
 */
package com.jetbrains.service.jetty.context.impl;

import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.service.jetty.context.StartupContextProvider;

/**
 * Adapter for {@link StartupContext}.
 */
public class StartupContextAdapter extends ApplicationContextAdapter<StartupContext> implements StartupContextProvider {

    public StartupContextAdapter(StartupContext context) {
        super(context);
    }
}

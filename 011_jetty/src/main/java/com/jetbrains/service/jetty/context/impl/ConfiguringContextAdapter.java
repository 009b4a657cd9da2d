/*
 * Exposes a launcher configuring context to the jetty configuring provider, with the base adapter
 * supplying the directories and log level and this class adding the new properties.
 */
package com.jetbrains.service.jetty.context.impl;

import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.service.jetty.context.ConfiguringContextProvider;

import java.util.Map;

/**
 * Adapter for {@link ConfiguringContext}.
 */
public class ConfiguringContextAdapter extends ApplicationContextAdapter<ConfiguringContext> implements ConfiguringContextProvider {

    public ConfiguringContextAdapter(ConfiguringContext context) {
        super(context);
    }

    @Override
    public Map<String, String> getNewProperties() throws ConfiguringException {
        // Passes the wrapped context's properties straight through, with no filtering or copying
        // here.
        return getContext().getProperties();
    }
}

package com.jetbrains.service.jetty.context.impl;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.service.jetty.context.CommonContextProvider;

import java.io.File;

/**
 * Common adapter for all application contexts.
 * Does not implement {@link ApplicationContext} interface.
 *
 * @param <T> type of application context.
 */
public abstract class ApplicationContextAdapter<T extends ApplicationContext> implements CommonContextProvider {
    /**
     * Adaptee.
     */
    private T myContext;

    /**
     * The context is stored without a null check; a null context fails only later, with a
     * NullPointerException from the first getter called.
     */
    public ApplicationContextAdapter(T context) {
        this.myContext = context;
    }

    /**
     * Getters read through the adaptee on every call and cache nothing, so they reflect the
     * context's current files and log settings.
     */
    @Override
    public File getServiceHome() {
        final AppFiles appFiles = myContext.getAppFiles();
        return appFiles.getAppHome();
    }

    @Override
    public File getLogsDirectory() {
        return myContext.getAppFiles().getAppLogsFolder();
    }

    @Override
    public File getAppConfFolder() {
        return myContext.getAppFiles().getAppConfFolder();
    }

    @Override
    public LogLevel getLogLevel() {
        return myContext.getLogSettings().getLogLevel();
    }

    /**
     * For subclasses to access adaptee.
     *
     * @return adaptee
     */
    protected T getContext() {
        return myContext;
    }
}

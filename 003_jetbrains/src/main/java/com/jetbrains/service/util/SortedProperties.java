/*
 * Properties whose keys() and keySet() return a fresh TreeSet copy of the keys in sorted order;
 * the keySet copy is read-only, so edits through it throw.
 */
package com.jetbrains.service.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class SortedProperties extends Properties {
    @Override
    @NotNull
    public synchronized Set<Object> keySet(){
        return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
    }

    @Override
    @NotNull
    public synchronized Enumeration<Object> keys(){
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    }
}

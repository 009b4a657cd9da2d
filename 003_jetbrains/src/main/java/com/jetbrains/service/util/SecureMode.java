/*
 * Two security modes, disable and tls, each exposing its lowercase string through getName.
 */
package com.jetbrains.service.util;

public enum  SecureMode {
    DISABLE("disable"),
    TLS("tls");

    private final String name;
    SecureMode(String name){
        this.name = name;
    }
    public String getName() {
        return name;
    }
}

/*
 * Holds whether certificate authentication is enabled and a list of Base64 DER certificate
 * strings, as a plain bean with getters and setters.
 */
package com.jetbrains.bundle.client.model;

import java.util.Collections;
import java.util.List;

public class CertificateAuthSettingsJSON {
    private boolean enabled;
    private List<String> certBase64DerList;

    public CertificateAuthSettingsJSON() {
        // The default is disabled with an empty list.
        this(false, Collections.<String>emptyList());
    }

    public CertificateAuthSettingsJSON(boolean enabled, List<String> certBase64Der) {
        this.enabled = enabled;
        // The constructor stores a read-only view, so writes through the getter throw; a null list
        // throws NullPointerException here.
        this.certBase64DerList = Collections.unmodifiableList(certBase64Der);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getCertBase64Der() {
        return certBase64DerList;
    }

    public void setCertBase64Der(List<String> certBase64DerList) {
        // The setter stores the given list as is, without a read-only view.
        this.certBase64DerList = certBase64DerList;
    }
}

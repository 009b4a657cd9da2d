/*
 * Abstract base for the server connector mode settings. Jackson reads its "secureMode" property to
 * choose the subclass: "disable" gives HttpModeSettings and "tls" gives HttpsModeSettings. It
 * holds the listen address and the default port values, and it adds the secure mode name to
 * whatever the base block writes. Subclasses supply the mode, validation and port set, and
 * createCopy gives a typed shallow copy.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;

import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = ServerConnectorModeSettings.SECURE_MODE_PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(value = HttpModeSettings.class, name = "disable"),
        @JsonSubTypes.Type(value = HttpsModeSettings.class, name = "tls")
})
public abstract class ServerConnectorModeSettings<T extends ServerConnectorModeSettings> extends AbstractDumpableBlock implements Cloneable {
    public static final String SECURE_MODE_PROPERTY = "secureMode";
    public static final String BUNDLE_LISTEN_ADDRESS_PROPERTY = "bundle.listen-address";
    public static final String BUNDLE_LISTEN_PORT_PROPERTY = "bundle.listen-port";
    public static final String LISTEN_ADDRESS_PROPERTY = "listenAddress";
    public static final String NON_SECURE_LISTEN_PORT = "nonSecureListenPort";
    public static final String SECURE_LISTEN_PORT = "secureListenPort";
    public static final String DEFAULT_SECURE_LISTEN_PORT_PROPERTY = "defaultSecureListenPort";
    public static final String DEFAULT_REDIRECTION_FROM_HTTP_FLAG_PROPERTY = "defaultRedirectionFromHttpFlag";
    public static final String DEFAULT_NON_SECURE_LISTEN_PORT_PROPERTY = "defaultNonSecureListenPort";

    @BlockProperty(BUNDLE_LISTEN_ADDRESS_PROPERTY)
    @JsonProperty(LISTEN_ADDRESS_PROPERTY)
    private String listenAddress;

    // The default ports are stored as strings, and the @NotNull fields expect a value before their
    // getters are used.
    @JsonProperty(DEFAULT_SECURE_LISTEN_PORT_PROPERTY)
    @NotNull
    private String defaultSecureListenPort;

    @JsonProperty(DEFAULT_REDIRECTION_FROM_HTTP_FLAG_PROPERTY)
    private boolean defaultRedirectionFromHttpFlag;

    @JsonProperty(DEFAULT_NON_SECURE_LISTEN_PORT_PROPERTY)
    @NotNull
    private String defaultNonSecureListenPort;

    @NotNull
    public abstract SecureMode getSecureMode();

    // The cast to T is unchecked. The copy is shallow, so both objects share references to the
    // same field values.
    T createCopy() {
        //noinspection unchecked
        return (T) clone();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e); // should not happen
        }
    }

    @Override
    public void dump(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig) {
        // Whatever the base class writes comes first, so the secure mode entry set after it
        // overwrites any value already stored under the same key.
        super.dump(properties, wizardBackendConfig);
        properties.setProperty(BundleProperty.SECURE_MODE.getPrefixedName(), getSecureMode().getName());
    }

    // Subclasses report their problems into the given ValidationResult instead of throwing.
    public abstract void validate(@NotNull BundlePropertiesValidator validator, @NotNull ValidationResult validationResult);

    @NotNull
    public abstract Set<String> getPorts();

    public String getListenAddress() {
        return listenAddress;
    }

    public void setListenAddress(String listenAddress) {
        this.listenAddress = listenAddress;
    }

    @NotNull
    public String getDefaultSecureListenPort() {
        return defaultSecureListenPort;
    }

    public void setDefaultSecureListenPort(@NotNull String defaultSecureListenPort) {
        this.defaultSecureListenPort = defaultSecureListenPort;
    }

    @NotNull
    public String getDefaultNonSecureListenPort() {
        return defaultNonSecureListenPort;
    }

    public void setDefaultNonSecureListenPort(@NotNull String defaultNonSecureListenPort) {
        this.defaultNonSecureListenPort = defaultNonSecureListenPort;
    }

    public boolean isDefaultRedirectionFromHttpFlag() {
        return defaultRedirectionFromHttpFlag;
    }

    public void setDefaultRedirectionFromHttpFlag(boolean defaultRedirectionFromHttpFlag) {
        this.defaultRedirectionFromHttpFlag = defaultRedirectionFromHttpFlag;
    }
}

package jetbrains.jetpass.api;

import org.jetbrains.annotations.NotNull;

/**
 * A version of the service's REST API that a client asks for; it is sent as the value of the
 * "Hub-API-Version" request header, so its text form is the version itself.
 */
public final class APIVersion {
    private final String version;

    public APIVersion(@NotNull String version) {
        this.version = version;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof APIVersion && version.equals(((APIVersion) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}

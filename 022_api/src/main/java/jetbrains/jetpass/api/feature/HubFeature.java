/*
 * A feature of the service, read as a key and a display name.
 */
package jetbrains.jetpass.api.feature;

public interface HubFeature {

    String getKey();

    String getName();
}

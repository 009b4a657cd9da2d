/*
 * Once the service locator finishes initializing, attaches the three audit listeners built by
 * BundleTypeAuditListener to the legacy events multiplexer. Each listener is keyed by the entity
 * type whose events it should receive: project custom fields, field bundles and bundle defaults.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class BundleTypeAuditListenerServiceLocatorListener extends ServiceLocatorAdapter {
    public BundleTypeAuditListenerServiceLocatorListener() {
    }

    public void onAfterInit() {
        EventsMultiplexerLegacy.getInstance().addListener("BundleProjectCustomField", BundleTypeAuditListener.createFieldProjectCFListener());
        EventsMultiplexerLegacy.getInstance().addListener("FieldBundle", BundleTypeAuditListener.createFieldBundleListener());
        EventsMultiplexerLegacy.getInstance().addListener("BundleCustomFieldDefaults", BundleTypeAuditListener.createBundleFieldDefaultsAuditListener());
    }
}

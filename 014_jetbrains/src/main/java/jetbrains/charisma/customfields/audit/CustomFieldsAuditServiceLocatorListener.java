/*
 * Once the service locator has initialised, it subscribes the two audit listeners to entity events
 * of ProjectCustomField and of CustomFieldPrototype.
 */
package jetbrains.charisma.customfields.audit;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class CustomFieldsAuditServiceLocatorListener extends ServiceLocatorAdapter {
    public void onAfterInit() {
        EventsMultiplexerLegacy.getInstance().addListener("ProjectCustomField", new ProjectCustomFieldsAuditListener());
        EventsMultiplexerLegacy.getInstance().addListener("CustomFieldPrototype", new CustomFieldPrototypeListener());
    }
}

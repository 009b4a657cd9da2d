/*
 * Once the service locator has finished initializing, registers a single
 * ImportConcurrentChangesProhibiter with the legacy events multiplexer for seven entity type
 * names. The prohibiter checks the entity type again itself, so registering a type here does not
 * by itself cause its changes to be rejected.
 */
package jetbrains.youtrack.jira.oldImport;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class JiraImportListenersServiceLocatorListener extends ServiceLocatorAdapter {
	public JiraImportListenersServiceLocatorListener() {
	}

	public void onAfterInit() {
		// One instance serves every registration below; it has no fields, so sharing it across
		// types needs no coordination.
		ImportConcurrentChangesProhibiter prohibiter = new ImportConcurrentChangesProhibiter();
		EventsMultiplexerLegacy.getInstance().addListener("CustomFieldPrototype", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("IssueLinkPrototype", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("ProjectCustomField", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("LocalizableField", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("OwnedField", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("Bundle", prohibiter);
		EventsMultiplexerLegacy.getInstance().addListener("CustomFieldDefaults", prohibiter);
	}
}

/*
 * Rewrites saved query text from one locale into another within a project.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;

public interface SavedSearchesTranslator {
  String translateQuery(String query, Locale fromLocale, Locale toLocale, Entity project);
}

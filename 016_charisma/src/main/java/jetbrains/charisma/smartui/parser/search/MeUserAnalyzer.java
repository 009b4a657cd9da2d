/*
 * Produces MeUserData from a parse result and a project.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

public interface MeUserAnalyzer {
  MeUserData getMeData(IParseResult parseResult, Entity project);
}

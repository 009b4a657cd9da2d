/*
 * Describes a command's type as either a predefined command or an issue link prototype with a
 * direction, and builds a completion suggestion for it. The predefined constructors set only
 * predefined, and the link constructors set only linkPrototype and outward, so isPredefined and
 * isLink tell the two apart. createPredicate builds a matcher that compares the prototype and
 * direction of a given instance.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

public class CommandType implements Suggestable {
  private Entity linkPrototype;
  private boolean outward;
  private PredefinedCommandType predefined;
  /**
   * When false, getSuggestion returns null so the type is not offered as a completion; the
   * constructors without this argument set it to true.
   */
  private final boolean shouldSuggest;

  public CommandType(PredefinedCommandType predefined) {
    this(predefined, true);
  }

  public CommandType(PredefinedCommandType predefined, boolean shouldSuggest) {
    this.predefined = predefined;
    this.shouldSuggest = shouldSuggest;
  }

  public CommandType(Entity linkPrototype, boolean outward) {
    this(linkPrototype, outward, true);
  }

  public CommandType(Entity linkPrototype, boolean outward, boolean shouldSuggest) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.shouldSuggest = shouldSuggest;
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  public String getName() {
    throw new UnsupportedOperationException();
  }

  /**
   * A predefined type is shown by its name in the application locale with the "command" label; a
   * link type is shown by the prototype's role name for the stored direction with the "link type"
   * label.
   */
  public Suggestion getSuggestion(LocalContext context, final String matching, int completionStart, int completionEnd) {
    if (!shouldSuggest) return null;
    if (isPredefined()) {
      return new Suggestion(predefined.getName(ApplicationMetaDataImpl.getLocale()), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.command"), completionStart, completionEnd, 0, matching.length(), SuggestionType.COMMAND_TYPE);
    } else {
      return new Suggestion(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.link_type"), completionStart, completionEnd, 0, matching.length(), SuggestionType.COMMAND_TYPE);
    }
  }

  public boolean isPredefined() {
    return predefined != null;
  }

  /**
   * Compares with null through EntityOperations rather than with ==.
   */
  public boolean isLink() {
    return !(EntityOperations.equals(linkPrototype, null));
  }

  public PredefinedCommandType getPredefinedCommandType() {
    return predefined;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  /**
   * Returns the stored link direction; predefined types leave it false.
   */
  public boolean getOuward() {
    return outward;
  }

  public boolean isPrimary() {
    return true;
  }

  /**
   * Matches when the value's prototype equals the given one through EntityOperations and its
   * direction is the same.
   */
  public static IPredicate createPredicate(final Entity linkPrototype, final boolean outward) {
    return new IPredicate<CommandType>() {
      public boolean matches(CommandType value) {
        return EntityOperations.equals(value.linkPrototype, linkPrototype) && value.outward == outward;
      }
    };
  }
}

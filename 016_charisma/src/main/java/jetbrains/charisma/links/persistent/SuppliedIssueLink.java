/*
 * Lists the four built-in link types, each with its default-locale name, both role names, and the
 * directed and aggregation flags. The name getters return the stored text for a null or default
 * locale. For any other locale they ask the localizer for a message keyed by the default-locale
 * name. findOrCreate stores a type under that name when none is found.
 */
package jetbrains.charisma.links.persistent;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The link types every installation has. Their stored names are the default-locale ones; other
 * locales show the messages "SuppliedIssueLink.&lt;name&gt;.name", ".sourceToTarget" and
 * ".targetToSource".
 */
public enum SuppliedIssueLink {
  /**
   * This type is undirected, so both role names are the same text.
   */
  RELATES("Relates", "relates to", "relates to", false, false),
  DEPEND("Depend", "depends on", "is required for", true, false),
  DUPLICATE("Duplicate", "duplicates", "is duplicated by", true, false),
  /**
   * This is the only aggregation type: the source is the parent and the target its subtask.
   */
  SUBTASK("Subtask", "parent for", "subtask of", true, true);

  private final String name;
  private final String sourceToTarget;
  private final String targetToSource;
  private final boolean directed;
  private final boolean aggregation;

  SuppliedIssueLink(String name, String sourceToTarget, String targetToSource, boolean directed, boolean aggregation) {
    this.name = name;
    this.sourceToTarget = sourceToTarget;
    this.targetToSource = targetToSource;
    this.directed = directed;
    this.aggregation = aggregation;
  }

  public String getName(Locale locale) {
    return message("name", name, locale);
  }

  public String getSourceToTarget(Locale locale) {
    return message("sourceToTarget", sourceToTarget, locale);
  }

  public String getTargetToSource(Locale locale) {
    return message("targetToSource", targetToSource, locale);
  }

  public boolean isDirected() {
    return directed;
  }

  public boolean isAggregation() {
    return aggregation;
  }

  private String message(String part, String defaultValue, Locale locale) {
    // A null locale is treated as the default one, so no localizer lookup is made.
    if (locale == null || LocaleUtil.DEFAULT_LOCALE.equals(locale)) {
      return defaultValue;
    }
    // The key is built from the default-locale name, not the constant, so DEPEND's outward role is
    // looked up as "SuppliedIssueLink.Depend.sourceToTarget".
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("SuppliedIssueLink." + name + "." + part, locale);
  }

  /**
   * The supplied type with the given default-locale name, or null.
   */
  public static SuppliedIssueLink getByName(String name) {
    for (SuppliedIssueLink link : values()) {
      // Matches only the exact, case-sensitive default-locale name, so "depend" or a translated
      // name gives null.
      if (link.name.equals(name)) {
        return link;
      }
    }
    return null;
  }

  /**
   * The stored type of this supplied link, created when missing.
   */
  public jetbrains.exodus.entitystore.Entity findOrCreate() {
    // The stored type is looked up by its default-locale name. When none has that name, a new one
    // is built from this constant's role names and flags.
    jetbrains.exodus.entitystore.Entity prototype = IssueLinkPrototypeImpl.find(name);
    if (prototype == null) {
      prototype = IssueLinkPrototypeImpl.constructor(name, sourceToTarget, targetToSource, directed, aggregation);
    }
    return prototype;
  }
}

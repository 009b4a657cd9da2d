/*
 * Predefined command words, each with a localization key that the localizer bean resolves on every
 * call. Only untag and unstar name a base command (remove), and only they get a category field
 * from a Spring bean, which lets them be composite. Tests can swap in a category with
 * setCategoryForTests and must clear it with resetCategoryForTests.
 */
package jetbrains.youtrack.api.commands;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.Nullable;

public enum PredefinedCommandType {
  add("predefined_command_type.add"),
  remove("predefined_command_type.remove"),
  comment("predefined_command_type.comment"),
  delete("predefined_command_type.delete"),
  /**
   * Composite: removes a value of the tag field given by getCategory.
   */
  untag("predefined_command_type.untag", remove),
  unstar("predefined_command_type.unstar", PredefinedCommandType.remove),
  vote("PredefinedCommandType.vote"),
  plusOne("PredefinedCommandType.plusOne"),
  /**
   * The second semicolon is an empty member declaration after the constant list.
   */
  unvote("PredefinedCommandType.unvote");;
  private String localizationId;

  /**
   * Category set by tests; while it is non-null, getCategory returns it and looks up no bean.
   */
  private IField testCategory;
  private PredefinedCommandType command;

  {
    testCategory = null;
    command = null;
  }

  PredefinedCommandType(String localizationId) {
    this.localizationId = localizationId;
  }

  PredefinedCommandType(String localizationId, PredefinedCommandType command) {
    this.localizationId = localizationId;
    this.command = command;
  }

  public String getName(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(localizationId, locale);
  }

  public boolean isComposite() {
    // Only untag and unstar set command, so only they can be composite, and only if their category
    // bean is non-null.
    return this.getCategory() != null && command != null;
  }

  @Override
  public String toString() {
    // Gives the message in the default language, not the constant name; use name() when an
    // identifier is needed.
    return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(localizationId);
  }

  @Nullable
  public IField getCategory() {
    if (testCategory != null) {
      return testCategory;
    }
    IField category = null;
    // Looked up from the Spring context on each call; every constant other than untag and unstar
    // gets null.
    if (this == untag) {
      category = (IField) ServiceLocator.getBean("predefinedFieldTag");
    } else if (this == unstar) {
      category = (IField) ServiceLocator.getBean("predefinedFieldStar");
    }
    return category;
  }

  /**
   * The enum constant is shared by all code, so this override stays in effect until
   * resetCategoryForTests is called.
   */
  public void setCategoryForTests(IField baseField) {
    testCategory = baseField;
  }

  public void resetCategoryForTests() {
    testCategory = null;
  }

  @Nullable
  public PredefinedCommandType getCommand() {
    return this.command;
  }

}

/*
 * Describes one tab on an issue page: its id, a localization key for its title, a template name
 * and a print-view flag. By default a tab is shown for any issue and never asks to be refreshed.
 * getName uses the localized title when a key is set and otherwise the id.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueTab {
  private String myId;
  private String myTitleKey;
  private String myTemplateName;
  private boolean myPrintView;

  public IssueTab() {
    // New tabs start with the print view turned off.
    setPrintView(false);
  }

  public boolean showTab(Entity issue) {
    return true;
  }

  public String getName(Entity issue) {
    // A null or empty title key falls back to getId(). For example, titleKey "" returns the id
    // unchanged.
    if (isNotEmpty_6b8iry_a0a0b(getTitleKey())) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getTitleKey(), new Object[0]);
    }
    return getId();
  }

  public boolean shouldUpdate(Entity old, Entity current) {
    return false;
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getTitleKey() {
    return myTitleKey;
  }

  public void setTitleKey(String value) {
    myTitleKey = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean getPrintView() {
    return myPrintView;
  }

  public void setPrintView(boolean value) {
    myPrintView = value;
  }

  /**
   * Treats null and "" alike; any other string counts as non-empty.
   */
  public static boolean isNotEmpty_6b8iry_a0a0b(String str) {
    return str != null && str.length() > 0;
  }
}

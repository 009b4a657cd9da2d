package jetbrains.charisma.plugins;

/**
 * The "attachTemplates" bean: the template that renders the attach actions of the issue pages
 * (attach a file, an image, a screenshot, ...), set in the configuration.
 */
public class AttachTemplates {
  private String actionsTemplate;

  public String getActionsTemplate() {
    return actionsTemplate;
  }

  public void setActionsTemplate(String actionsTemplate) {
    this.actionsTemplate = actionsTemplate;
  }
}

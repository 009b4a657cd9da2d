/*
 * Base for errors raised while a workflow rule runs on an issue: it stores the issue entity and
 * the rule's full name beside a localized message and optional cause, and exposes the issue
 * through IIssueContainer. Both shorter constructors funnel into the four-argument one.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.charisma.persistent.IIssueContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class WorkflowException extends LocalizedLogicException implements IIssueContainer {

  private String ruleFqName;
  protected Entity issue;

  public WorkflowException(final Entity issue, final String ruleFqName, final LocalizationObject l10nObject) {
    this(issue, ruleFqName, l10nObject, null);
  }

  public WorkflowException(final Entity issue, final String ruleFqName, final Exception e) {
    // The cause's message becomes argument {0}; e must not be null, since getMessage is called
    // before delegating.
    this(issue, ruleFqName, new LocalizationObject("WorkflowException.Workflow_error_caused_by_{0}", new Object[]{e.getMessage()}), e);
  }

  public WorkflowException(final Entity issue, final String ruleFqName, final LocalizationObject l10nObject, final Exception e) {
    super(l10nObject, e);
    this.ruleFqName = ruleFqName;
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }

  public String getRuleFullName() {
    return ruleFqName;
  }

}

/*
 * Signals a failed workflow assertion about an issue, holding the rule's full name and a localized
 * message; each constructor passes its arguments on to WorkflowException.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class AssertException extends WorkflowException {


  public AssertException(final Entity issue, final String ruleFqName, final LocalizationObject l10nObject) {
    super(issue, ruleFqName, l10nObject);
  }

  public AssertException(final Entity issue, final String ruleFqName, final String message) {
    // A plain message is not localized itself; it fills argument {0} of a fixed assertion-error
    // key.
    this(issue, ruleFqName, new LocalizationObject("AssertException.Assertion_error_caused_by_{0}", new Object[]{message}));
  }

  public AssertException(final Entity issue, final String ruleFqName, final Exception e) {
    super(issue, ruleFqName, e);
  }

  public AssertException(final Entity issue, final String ruleFqName, final LocalizationObject l10nObject, final Exception e) {
    super(issue, ruleFqName, l10nObject, e);
  }

}

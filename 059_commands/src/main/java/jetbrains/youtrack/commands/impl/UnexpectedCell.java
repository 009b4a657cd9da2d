/*
 * An error cell spanning tokens that did not parse, carrying a description of what was expected
 * there. Its text joins that description with the offending token text, and its quick fixes are
 * built from the raw tokens by a shared service.
 */
package jetbrains.youtrack.commands.impl;

import java.util.Collection;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedCell extends AbstractTokensCell {
  /**
   * Localized or caller-supplied description; it always begins the cell text.
   */
  private String whatIsExpected;

  public UnexpectedCell(int tokenNum, CommandType type, IField field, String description) {
    // Starts as a one-token span: the start and stop tokens both equal tokenNum.
    super(tokenNum, tokenNum, type, field);
    whatIsExpected = description;
  }

  public UnexpectedCell(int tokenNum, CommandType type, IField field, String description, CommandType addForType, IField addForField) {
    // The extra type and field are passed to the base class unchanged.
    super(tokenNum, tokenNum, type, field, addForType, addForField);
    whatIsExpected = description;
  }

  /**
   * Grows the span by one token so later tokens can be absorbed into the same error cell.
   */
  void getOneMoreToken() {
    stopToken++;
  }

  @Override
  public String getDebugDescription() {
    return "<" + getText() + ">";
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public String getText() {
    // When the base text is "foo" and the description is "value", the result is "value" plus a
    // localized separator plus "foo". When the base text is null or empty, only "value" is
    // returned.
    StringBuilder s = new StringBuilder(whatIsExpected);
    String t = super.getText();
    if (t != null && t.length() > 0) {
      s.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnexpectedCell.", new Object[0])).append(t);
    }
    return s.toString();
  }

  @Override
  public String getUnderlineStyle() {
    return "error";
  }

  @Override
  public Collection<CommandQuickFix> getQuickFix() {
    // The quick-fix text is the tokens from startToken to stopToken joined by Word.toString, not
    // the decorated getText result. It is handed over with the field and the command list context.
    String text = Word.toString(getTokens(), startToken, stopToken);
    return ((CommandQuickFixService)
      ServiceLocator.getBean("commandQuickFixService")).provideQuickFixes(field, text, command.getCommandList().getContext());
  }
}

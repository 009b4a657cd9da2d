/*
 * Holds a fixed parse error message, returns it unchanged whatever the context, and implements
 * Serializable.
 */
package jetbrains.youtrack.search.parser;

import java.io.Serializable;

import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.youtrack.api.parser.IContext;

public class ParseErrorImpl implements Serializable, ParseError {
  protected String message;

  public ParseErrorImpl(String message) {
    this.message = message;
  }

  public String getMessage(IContext context) {
    return message;
  }
}

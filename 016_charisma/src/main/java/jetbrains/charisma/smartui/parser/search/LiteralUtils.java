/*
 * Supplies the words and punctuation used when building query text. The sort-direction and
 * boolean-operator words are fetched from the "localizer" bean on every call, using the locale
 * that the "localizationController" bean reports for the server rather than a per-user locale, so
 * the result can change if that server locale changes. Parentheses are fixed strings that do not
 * depend on locale.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.l10n.LocalizationService;

public class LiteralUtils {

  private static final String LEFT_PARENTHESIS = "(";
  private static final String RIGHT_PARENTHESIS = ")";

  public static String getAsc() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.asc", ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale(), new Object[0]);
  }

  public static String getDesc() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.desc", ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale(), new Object[0]);
  }

  public static String getAnd() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.and", ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale(), new Object[0]);
  }

  public static String getOr() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.or", ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale(), new Object[0]);
  }

  public static String getLeftParenthesis() {
    return LEFT_PARENTHESIS;
  }

  public static String getRightParenthesis() {
    return RIGHT_PARENTHESIS;
  }

  /**
   * Wraps text in fixed parentheses, so "a or b" becomes "(a or b)" without any trimming or
   * escaping.
   */
  public static String getInParentheses(String expression) {
    return getLeftParenthesis() + expression + getRightParenthesis();
  }
}

package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.youtrack.api.parser.IContext;

/**
 * ParseError represents some issue in search query
 */
public interface ParseError {

    /**
     * Get error message
     */
    String getMessage(IContext context);

}

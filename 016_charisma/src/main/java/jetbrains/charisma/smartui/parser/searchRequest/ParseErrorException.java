package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.List;

import jetbrains.charisma.smartui.persistent.Context;

/**
 * Exception with list of ParseErrors detected.
 */
public class ParseErrorException extends RuntimeException {
    /**
     * The list is stored as passed, without a copy, so later changes made by the caller show
     * through getErrors.
     */
    private final List<? extends ParseError> errors;
    private final Context context;
    /**
     * May be null when the errors do not belong to one field.
     */
    private final String field;

    /**
     * Builds exception with the given message
     *
     * @param errors errors detected during parsing of search query
     * @param context context with search parameters
     * @param field field for which this exception was thrown
     * @param message exception message
     */
    public ParseErrorException(List<? extends ParseError> errors,
                               Context context,
                               String field,
                               String message) {
        // The message goes to RuntimeException unchanged; the parse errors are reported only
        // through getErrors and are not part of it.
        super(message);
        this.errors = errors;
        this.context = context;
        this.field = field;
    }

    /**
     * @return errors detected during parsing of search query
     */
    public List<? extends ParseError> getErrors() {
        return errors;
    }

    /**
     * @return context with search parameters
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return A field, for which this exception was thrown, or null
     */
    public String getField() {
        return field;
    }
}

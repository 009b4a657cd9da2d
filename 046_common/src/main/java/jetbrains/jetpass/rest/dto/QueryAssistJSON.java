package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * The completion of a search query at the caret: the query and caret it was asked for, and the
 * suggested completions, each replacing the text between its completion start and end.
 */
public class QueryAssistJSON {
    private String query;
    private Integer caret;
    private List<SuggestionJSON> suggestions;

    public QueryAssistJSON() {
    }

    @JsonProperty("query")
    public String getQuery() {
        return query;
    }

    @JsonProperty("query")
    public void setQuery(String query) {
        this.query = query;
    }

    @JsonProperty("caret")
    public Integer getCaret() {
        return caret;
    }

    @JsonProperty("caret")
    public void setCaret(Integer caret) {
        this.caret = caret;
    }

    @JsonProperty("suggestions")
    public List<SuggestionJSON> getSuggestions() {
        return suggestions;
    }

    @JsonProperty("suggestions")
    public void setSuggestions(List<SuggestionJSON> suggestions) {
        this.suggestions = suggestions;
    }

    /**
     * One suggested completion: the text to put in place of the query's text from completionStart
     * to completionEnd, its description, and where the caret goes after it.
     */
    public static class SuggestionJSON {
        private String option;
        private String description;
        private Integer completionStart;
        private Integer completionEnd;
        private Integer caret;

        public SuggestionJSON() {
        }

        @JsonProperty("option")
        public String getOption() {
            return option;
        }

        @JsonProperty("option")
        public void setOption(String option) {
            this.option = option;
        }

        @JsonProperty("description")
        public String getDescription() {
            return description;
        }

        @JsonProperty("description")
        public void setDescription(String description) {
            this.description = description;
        }

        @JsonProperty("completionStart")
        public Integer getCompletionStart() {
            return completionStart;
        }

        @JsonProperty("completionStart")
        public void setCompletionStart(Integer completionStart) {
            this.completionStart = completionStart;
        }

        @JsonProperty("completionEnd")
        public Integer getCompletionEnd() {
            return completionEnd;
        }

        @JsonProperty("completionEnd")
        public void setCompletionEnd(Integer completionEnd) {
            this.completionEnd = completionEnd;
        }

        @JsonProperty("caret")
        public Integer getCaret() {
            return caret;
        }

        @JsonProperty("caret")
        public void setCaret(Integer caret) {
            this.caret = caret;
        }
    }
}

/*
 * Classifies a field as HAS or SORT when it is the same object as the matching predefined field
 * bean from ServiceLocator, and as SEARCH otherwise.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

public enum CategoryType {
    HAS,
    SEARCH,
    SORT;

    public static CategoryType fromField(IField field) {
        if (field == ServiceLocator.getBean("predefinedFieldHas")) {
            return HAS;
        } else if (field == ServiceLocator.getBean("predefinedFieldSortBy")) {
            return SORT;
        } else {
            return SEARCH;
        }
    }
}

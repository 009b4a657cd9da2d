/*
 * Base for keyword field values with no backing value: each constructor passes the parent a null
 * value and a matching start of 0, along with the keyword and description.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue

abstract class BaseEmptyFieldValue<T> : BaseFieldValue<T> {
    constructor(keyword: String, description: String, shouldSuggest: Boolean) : super(
        null,
        keyword,
        description,
        0,
        shouldSuggest
    )

    constructor(keyword: String, description: String) : super(null, keyword, description, 0)
}

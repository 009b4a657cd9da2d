/*
 * Builds the API error for an unparseable search query with a fixed code and user message; the
 * caller supplies developer message, field and child errors.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.error.ApiError

public fun ParseApiErrors(error_developer_message: String? = null,
                          error_field: String = "",
                          error_children: Iterable<ApiError>? = null) =
    ApiError("invalid_query", "Can't parse search query, please check and update query syntax", error_developer_message, error_field, childErrors = error_children?.toMutableList())

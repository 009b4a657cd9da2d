package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The JSON body of an error reply of the entity API: a machine-readable error code, its
 * human-readable description, and the field it concerns. innerErrors lists the errors of several
 * causes; childErrors nests the errors of the parts of field (e.g. along a JSON path). Parts not
 * given are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class ApiError(val error: String? = null,
               val error_description: String? = null,
               val description: String? = null,
               val field: String? = null,
               val message: String? = null,
               val innerErrors: List<ApiError>? = null,
               val childErrors: MutableList<ApiError>? = null)

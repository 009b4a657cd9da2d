/*
 * Creates RequestBuilderImpl instances that all share one PermissionsImpl, either by parsing a
 * query string against a folder or by wrapping a parse result the caller already has. Callers then
 * chain me, sort and secure before asking for issues.
 */
package jetbrains.charisma.parser.search

import jetbrains.charisma.persistence.security.PermissionsImpl
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.RequestBuilder

class RequestBuilderFactoryImpl(val permissions: PermissionsImpl) : RequestBuilderFactory {
    override fun newRequestBuilder(query: String?, folder: Entity?): RequestBuilder {
        val context = Context()
        // The folder is wrapped in a one-element query, and the new Context is used for parsing
        // and then handed to the builder.
        val parseResult = parser.parse(QueryOperations.singleton(folder), query, context)
        return RequestBuilderImpl(permissions, parseResult, context)
    }

    override fun newRequestBuilder(parseResult: IParseResult, context: IContext): RequestBuilder {
        return RequestBuilderImpl(permissions, parseResult, context)
    }
}

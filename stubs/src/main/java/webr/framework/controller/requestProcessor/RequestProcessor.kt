// Stand-in for the webr web framework's request processing, written from the project's callers.
package webr.framework.controller.requestProcessor

import jetbrains.mps.webr.runtime.url.RequestUri
import webr.framework.runtime.response.ResponseAction

/**
 * Answers the requests it is applicable to (a bean; the main servlet asks each in turn, a
 * processor after those it depends on). The dependencies map the processors that must be asked
 * first to the reason they must. A processor that answers null lets the request go on.
 */
interface RequestProcessor {
    var dependentRequestProcessors: Map<RequestProcessor, String>

    fun isApplicable(requestUri: RequestUri): Boolean

    fun processRequest(requestUri: RequestUri): ResponseAction?
}

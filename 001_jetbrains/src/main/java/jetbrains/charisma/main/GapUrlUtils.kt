/*
 * Builds persistent file URLs while the current request reports an empty servlet path. The request
 * is swapped for a wrapper for the length of the call and then put back. This keeps generated
 * links free of the servlet path of the request in progress.
 */
package jetbrains.charisma.main

import javax.servlet.http.HttpServletRequestWrapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueAttachment
import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

fun <T> doInRootServletUrl(invokable: () -> T): T {
    val request = BaseApplication.getRequest()
    try {
        // With no current request the block runs unchanged, and the finally step sets null back.
        if (request != null) {
            BaseApplication.setRequest(object : HttpServletRequestWrapper(request) {
                override fun getServletPath(): String {
                    return ""
                }
            })
        }
        return invokable()
    } finally {
        // Runs even when invokable throws, so the wrapper never outlives the call.
        BaseApplication.setRequest(request)
    }
}

// the url is built with an empty servlet path, so it does not depend on the current request path
fun Entity.fileUrl(width: Int? = null, height: Int? = null): String {
    return doInRootServletUrl {
        UrlUtil.getPersistentFileUrl(this, width, height, false, true)
    }
}

/**
 * The updated value is appended with '&', so the URL changes whenever the attachment's updated
 * value does.
 */
fun XdIssueAttachment.fileUrl(width: Int? = null, height: Int? = null, isLocal: Boolean = true): String {
    return doInRootServletUrl {
        "${UrlUtil.getPersistentFileUrl(this.entity, width, height, false, isLocal)}&updated=${this.updated}"
    }
}

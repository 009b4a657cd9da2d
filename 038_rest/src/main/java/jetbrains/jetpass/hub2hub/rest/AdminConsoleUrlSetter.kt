/*
 * Copies a possibly null admin console URL onto an ImportJSON object through its setter.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportJSON

private object AdminConsoleUrlSetter : Function2<ImportJSON, String?, Unit> {
    override fun invoke(p1: ImportJSON, p2: String?) {
        p1.setAdminConsoleUrl(p2)
    }
}

/*
 * Forwards a possibly null remote URL unchanged to the ImportJSON setter setRemoteUrl.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportJSON

private object RemoteUrlSetter: Function2<ImportJSON, String?, Unit> {

    override fun invoke(p1: ImportJSON, p2: String?) {
        p1.setRemoteUrl(p2)
    }
}

/*
 * Stores a possibly null local URL onto an ImportJSON object through setLocalUrl.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportJSON

private object LocalUrlSetter: Function2<ImportJSON, String?, Unit> {

    override fun invoke(p1: ImportJSON, p2: String?) {
        p1.setLocalUrl(p2)
    }
}

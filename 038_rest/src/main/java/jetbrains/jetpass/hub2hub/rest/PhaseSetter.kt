/*
 * Passes a nullable import phase object to ImportJSON's setPhase, so a null phase is forwarded
 * unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportJSON
import jetbrains.jetpass.hub2hub.dto.ImportPhaseJSON

private object PhaseSetter: Function2<ImportJSON, ImportPhaseJSON?, Unit> {
    override fun invoke(p1: ImportJSON, p2: ImportPhaseJSON?) {
        p1.setPhase(p2)
    }
}

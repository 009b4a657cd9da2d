/*
 * Stores the given conflict list on an ImportJSON as-is, so a null argument leaves its conflicts
 * field null.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.ImportJSON

internal object ImportJsonConflictsSetter : (ImportJSON, Iterable<ConflictJSON>?) -> Unit by ({ r: ImportJSON, it: Iterable<ConflictJSON>? -> with(r) { conflicts = it } })

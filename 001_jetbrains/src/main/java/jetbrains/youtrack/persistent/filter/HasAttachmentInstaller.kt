/*
 * Registers the "has attachment" keyword in the CUSTOM prefix tree, adding one field value for
 * each pair from splitWords, with the pair's second value as its matching start.
 */
package jetbrains.youtrack.persistent.filter

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import org.springframework.stereotype.Service

@Service
class HasAttachmentInstaller : PrefixTreeInstaller<Any, Any>("CUSTOM"), IPrefixTreeInstaller {
    override fun install() {
        PrefixTreeInstaller.splitWords(HasAttachmentFieldValue.HAS_ATTACHMENT, 0).forEach { (first, second) ->
            add("CUSTOM", first, HasAttachmentFieldValue(second))
        }
    }
}

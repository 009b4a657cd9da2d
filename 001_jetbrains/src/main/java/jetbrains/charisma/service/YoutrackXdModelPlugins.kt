/*
 * Exposes Spring-discovered XdModelPlugin beans; with required = false, having none leaves an
 * empty list instead of failing.
 */
package jetbrains.charisma.service

import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.XdModelPlugins
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("xdModelPlugins")
class YoutrackXdModelPlugins : XdModelPlugins {

    @Autowired(required = false)
    override var plugins: List<XdModelPlugin> = listOf()
}

/*
 * Names each Spring-exported MBean under the jetbrains.youtrack JMX domain, adding the configured
 * domain parameter as a suffix when running hosted.
 */
package jetbrains.youtrack.maintenance.jmx

import javax.management.ObjectName
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import org.springframework.jmx.export.naming.ObjectNamingStrategy
import org.springframework.jmx.support.ObjectNameManager
import org.springframework.stereotype.Component

@Component
class HostedAwareNamingStrategy : ObjectNamingStrategy {
    override fun getObjectName(obj: Any, beanKey: String): ObjectName = ObjectNameManager.getInstance("jetbrains.youtrack${getPackage()}:mbean=$beanKey")

    private fun getPackage(): String = when {
        // With domain value x, bean key foo becomes jetbrains.youtrack.x:mbean=foo, and otherwise
        // jetbrains.youtrack:mbean=foo.
        ConfigurationUtil.isYoutrackHosted() -> ".${ConfigurationParameter.getParameter(ConfigurationParameter.DOMAIN.key[0])}"
        else -> ""
    }
}

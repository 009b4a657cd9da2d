package jetbrains.youtrack.commands.rest

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.commands.service.CommandRestService

/**
 * The beans the command REST resources use, looked up by name on each read.
 */
val commandService: CommandService get() {
    return ServiceLocator.getBean("commandService") as CommandService
}

val commandRestService: CommandRestService get() {
    return ServiceLocator.getBean("commandRestService") as CommandRestService
}

val principalManager: PrincipalManager get() {
    return ServiceLocator.getBean("principalManager") as PrincipalManager
}

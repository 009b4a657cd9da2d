package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils

/**
 * Both are resolved through SpringUtils delegates on each access; jetPass stays private to this
 * file.
 */
private val jetPass: JetPassMainApp by SpringUtils.bean()
val daoContainer: JetPassDAOContainer by SpringUtils.bean()

/*
 * Name-binding annotation: filters or interceptors marked with it run only for resources that also
 * carry it.
 */
package jetbrains.jetpass.rest.common

import javax.ws.rs.NameBinding

@NameBinding
@Retention
annotation class Transactional

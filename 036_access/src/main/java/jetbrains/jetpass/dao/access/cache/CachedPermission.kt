/*
 * Holds one permission with its scope: global or limited to project UUIDs.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.security.Permission

class CachedPermission(val permission: Permission, val isGlobal: Boolean, val projectUUIDs: List<String>? = null)

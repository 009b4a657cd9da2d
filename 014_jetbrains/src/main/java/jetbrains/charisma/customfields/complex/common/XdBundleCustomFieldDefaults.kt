/*
 * Stores the defaults for a bundle-based custom field: an optional link to a bundle and a set of
 * default field values. The companion's `new` runs the base defaults initialization before the
 * caller's block.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

public open class XdBundleCustomFieldDefaults(entity: Entity) : XdCustomFieldDefaults(entity) {
  public companion object : XdLegacyEntityType<BundleCustomFieldDefaultsImpl, XdBundleCustomFieldDefaults>() {
    /**
     * `XdCustomFieldDefaults.doInit` runs first, so anything set in `init` overrides the base
     * initialization.
     */
    override fun new(init: XdBundleCustomFieldDefaults.() -> Unit): XdBundleCustomFieldDefaults =
        super.new {
          XdCustomFieldDefaults.doInit(this)
          init()
        }
  }

  public var bundle: XdFieldBundle<*>? by xdLink0_1(XdFieldBundle)

  /**
   * With the CLEAR policy, deleting an `XdField` removes it from this set.
   */
  public val defaultValues: XdMutableQuery<XdField> by
      xdLink0_N(XdField, onTargetDelete = OnDeletePolicy.CLEAR)
}

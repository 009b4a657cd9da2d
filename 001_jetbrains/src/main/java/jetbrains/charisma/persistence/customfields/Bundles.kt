/*
 * Singleton entity that serves as the root for bundle plugin sub-resources.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.youtrack.gaprest.util.SingletonEntity

open class Bundles : SingletonEntity()

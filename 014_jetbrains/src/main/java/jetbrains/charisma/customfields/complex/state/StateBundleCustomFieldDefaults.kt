/*
 * Holds a state field's defaults: a directed link to one StateBundle, exposed through the base
 * bundle sub-resource, and a directed many-link to the default elements.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many

open class StateBundleCustomFieldDefaults : BundleCustomFieldDefaults<StateBundle, StateBundleElement>() {
    override var bundle: StateBundle? by directed(StateBundle::class).resource(getBaseBundleSubResource())
    override var defaultValues: Collection<StateBundleElement> by directed_many(StateBundleElement::class)
}

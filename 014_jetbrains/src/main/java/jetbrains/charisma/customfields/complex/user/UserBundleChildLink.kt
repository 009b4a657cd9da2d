package jetbrains.charisma.customfields.complex.user

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException
import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder

import kotlin.reflect.KMutableProperty1

/**
 * Sub-resource for the bundle link of UserCustomFieldDefaults; parent, property and metadata back
 * the ChildLink base.
 */
class UserBundleChildLink(
        parent: UserCustomFieldDefaults,
        property: KMutableProperty1<UserCustomFieldDefaults, UserBundle?>,
        meta: MetaData<UserCustomFieldDefaults, UserBundle>
) : ChildLink<UserCustomFieldDefaults, UserBundle>(parent, property, meta),
        DelegateBasedSubResourceGetter<UserBundle>,
        XodusEntityFinder<UserCustomFieldDefaults, UserBundle> {
    /**
     * A null value clears the link; otherwise the bundle is resolved and attached through the MPS class.
     */
    override fun doSet(value: UserBundle?): UserBundle? = when (value) {
        null -> {
            try {
                // A reflective set can wrap the real error in InvocationTargetException; it is
                // unwrapped so callers see the original exception.
                property.set(parent, null)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            null
        }
        else -> (find(value) as UserBundle?)?.let { newValue ->
            parent.mpsClass.smartUpdateBundle(newValue.entity, this.parent.entity)
            // Returns the stored bundle; if find resolves nothing, the elvis throws
            // BadRequestException.
            newValue
        } ?: throw BadRequestException()
    }
}

/*
 * Root-level sequence resource that can read, edit, create and delete; each element is served by a
 * RootSequenceElementResource bound back to this sequence.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.SequenceGetter

interface RootEntitySequenceResource<Type : Entity> : SequenceGetter<Type>, EditComponent<Type>, EntityCreator<Type>, DeleteComponent<Type> {
    override fun getElementResource(element: Type): Any = RootSequenceElementResource(element, this)

    /**
     * Applying an entity here creates it through doCreate.
     */
    override fun doApply(entity: Type): Type {
        return doCreate(entity)
    }
}

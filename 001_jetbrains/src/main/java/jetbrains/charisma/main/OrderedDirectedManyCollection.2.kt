package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import kotlin.reflect.KClass

fun <Self : MpsDatabaseEntity, Target : MpsDatabaseEntity> Self.ordered_directed_many(
	clazz: KClass<Target>
): Delegate<Self, Collection<Target>> {
	return directed_collection(
		clazz,
		{ thiz: MpsDatabaseEntity, role: String, other: KClass<*> ->

			val associationOrderName = "_int_association_order_" + XodusDatabase.getName(thiz.getMpsClass()!!.javaClass) + "_" + role
			val elementOrderName = "_int_element_order_" + XodusDatabase.getName(thiz.getMpsClass()!!.javaClass) + "_" + role

			OrderedDirectedManyCollection(thiz, role, other, associationOrderName, elementOrderName)
		}
	)
}

package jetbrains.charisma.persistent.issue

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

/**
 * Whether the logged-in user has starred the issue; setting it stars or unstars the issue for him.
 * An entity read from a request gives the value sent.
 */
object IssueWatchersHasStar : () -> Delegate<IssueWatchers, Boolean> {
    override fun invoke(): Delegate<IssueWatchers, Boolean> = object : PropertyDelegate<IssueWatchers, Boolean>(simple()) {
        override fun getValue(thisRef: IssueWatchers, property: KProperty<*>): Boolean {
            if (thisRef is POJO) return getPojo(thisRef, property)
            // Throws if the watchers were built without an issue.
            return thisRef.issue!!.xdEntity.hasStar()
        }

        override fun setValue(thisRef: IssueWatchers, property: KProperty<*>, value: Boolean) {
            val issue = thisRef.issue!!.xdEntity
            if (value) issue.watch() else issue.unwatch()
        }
    }
}

/**
 * The users watching the issue, as a live collection (see IssueWatchersCollection), served by
 * IssueWatchersResourceFactory. An entity read from a request gives the value sent.
 */
object IssueWatchersIssueWatchers : () -> Delegate<IssueWatchers, MutableCollection<IssueWatcher>> {
    override fun invoke(): Delegate<IssueWatchers, MutableCollection<IssueWatcher>> =
            object : PropertyDelegate<IssueWatchers, MutableCollection<IssueWatcher>>(PropertyMetaData(resource = IssueWatchersResourceFactory)) {
                override fun getValue(thisRef: IssueWatchers, property: KProperty<*>): MutableCollection<IssueWatcher> {
                    if (thisRef is POJO) {
                        if (thisRef.map[property.name] == null) return mutableListOf()
                        return getPojo(thisRef, property)
                    }
                    // Throws if the watchers were built without an issue.
                    val issue = thisRef.issue!!
                    return IssueWatchersCollection(jetbrains.charisma.smartui.watchFolder.IssueWatchers(issue.entity), issue)
                }

                /**
                 * The watchers whose user is not in value stop watching; nobody is added this way,
                 * as IssueWatchersCollection adds nothing.
                 */
                override fun setValue(thisRef: IssueWatchers, property: KProperty<*>, value: MutableCollection<IssueWatcher>) {
                    val kept = value.mapNotNull { it.user?.id }.toSet()
                    val current = getValue(thisRef, property)
                    current.removeAll(current.filter { it.user?.id !in kept })
                }
            }
}

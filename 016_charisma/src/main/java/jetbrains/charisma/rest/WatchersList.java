/*
 * Turns an IssueWatchers result into a JAXB "watchers" element with a size and a wrapped list of
 * Watcher entries. The list first pairs every plain watcher with the issue that IssueWatchers
 * holds. It then adds one entry for each pair in the duplicate-watchers map.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

@XmlRootElement(
  name = "watchers"
)
@XmlType(
  name = "WatchersList"
)
public class WatchersList {

  @XmlElement(
    name = "size"
  )
  private int size;

  @XmlElementWrapper(
    name = "watchers"
  )
  @XmlElement(
    name = "watcher"
  )
  private List<Watcher> watcher;

  public WatchersList() {
  }

  public WatchersList(final IssueWatchers watchers) {
    // size comes from IssueWatchers.getSize() and is not counted from the list built below, so the
    // two values are set independently.
    this.size = evalSize(watchers);
    this.watcher = ListSequence.fromListWithValues(new ArrayList<Watcher>(), evalWatcher(watchers));
  }

  public int getSize() {
    return size;
  }

  public List<Watcher> getWatcher() {
    return watcher;
  }

  private int evalSize(final IssueWatchers watchers) {
    return watchers.getSize();
  }

  private List<Watcher> evalWatcher(final IssueWatchers watchers) {
    // Plain watchers come first, and each one is paired with the same issue from
    // watchers.getIssue().
    List<Watcher> result = Sequence.fromIterable(watchers.getWatchers()).select(new ISelector<Entity, Watcher>() {
      public Watcher select(Entity it) {
        return new Watcher(it, watchers.getIssue());
      }
    }).toListSequence();
    // Each map entry adds one Watcher whose user is the key and whose issue is the value. These
    // entries follow the plain watchers in key-set iteration order, and an empty map adds nothing.
    Map<Entity, Entity> duplicatesWatchers = watchers.getDuplicatesWatchers();
    for (Entity key : SetSequence.fromSet(MapSequence.fromMap(duplicatesWatchers).keySet())) {
      ListSequence.fromList(result).addElement(new Watcher(key, MapSequence.fromMap(duplicatesWatchers).get(key)));
    }
    return result;
  }
}

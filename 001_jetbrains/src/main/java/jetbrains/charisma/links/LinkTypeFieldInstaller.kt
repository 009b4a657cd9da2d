/*
 * Keeps the parser prefix tree of link type keywords in step with the stored issue link
 * prototypes. install() seeds the tree from all prototypes, and the listener registered after
 * construction applies later additions, updates and removals. Each prototype becomes one
 * LinkTypeField (BOTH) when undirected, or two (OUTWARD and INWARD) when directed. Each field is
 * put in the tree once per alias. Entries are removed by role name together with a predicate that
 * matches the prototype entity and the direction.
 */
package jetbrains.charisma.links

import javax.annotation.PostConstruct
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.LinkTypeField
import jetbrains.charisma.links.persistent.LinkTypeFieldNode
import jetbrains.charisma.parser.FieldKeyWordInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import org.springframework.stereotype.Component

@Component
class LinkTypeFieldInstaller : FieldKeyWordInstaller<LinkTypeField, XdIssueLinkPrototype>(), IPrefixTreeInstaller {
  /**
   * A directed prototype gives two keyword fields, one per direction. An undirected one gives a
   * single BOTH field.
   */
  private fun toFields(prototype: XdIssueLinkPrototype): Iterable<LinkTypeField> {
    if (prototype.directed) {
      return listOf(LinkTypeField(prototype.getDirectedLink(LinkDirection.OUTWARD)), LinkTypeField(prototype.getDirectedLink(LinkDirection.INWARD)))
    }
    return listOf(LinkTypeField(prototype.getDirectedLink(LinkDirection.BOTH)))
  }

  fun installEntities(issueLinkPrototypes: Iterable<XdIssueLinkPrototype>) {
    issueLinkPrototypes.forEach { added -> addedAsync(added) }
  }

  override fun addedAsync(added: XdIssueLinkPrototype) {
    toFields(added).forEach { add(it) }
  }

  override fun updatedAsync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
    // Flipping directedness changes the field count between one and two, so every old entry is
    // removed and the current ones are added from scratch.
    if (old.directed != current.directed) {
      removedSyncAfterConstraints(old)
      addedAsync(current)
      return
    }
    // Only changed presentations are replaced. Any other change to the prototype leaves the tree
    // as it is.
    if (current.directed) {
      if (old.sourceToTargetPresentation != current.sourceToTargetPresentation) {
        remove(old, LinkDirection.OUTWARD)
        add(LinkTypeField(current.getDirectedLink(LinkDirection.OUTWARD)))
      }
      if (old.targetToSourcePresentation != current.targetToSourcePresentation) {
        remove(old, LinkDirection.INWARD)
        add(LinkTypeField(current.getDirectedLink(LinkDirection.INWARD)))
      }
    } else if (old.sourceToTargetPresentation != current.sourceToTargetPresentation) {
      remove(old, LinkDirection.BOTH)
      add(LinkTypeField(current.getDirectedLink(LinkDirection.BOTH)))
    }
  }

  /**
   * One tree node per localized alias, so the same link type can be typed under any of its
   * aliases.
   */
  override fun add(entity: LinkTypeField) {
    for (localizedAlias in entity.aliases) {
      add(treeKey, localizedAlias.alias, LinkTypeFieldNode(entity, localizedAlias))
    }
  }

  /**
   * Mirrors toFields: drops both directions for a directed prototype, or only BOTH otherwise.
   */
  override fun removedSyncAfterConstraints(removed: XdIssueLinkPrototype) {
    if (removed.directed) {
      remove(removed, LinkDirection.OUTWARD)
      remove(removed, LinkDirection.INWARD)
    } else {
      remove(removed, LinkDirection.BOTH)
    }
  }

  @PostConstruct
  fun listen() {
    XdIssueLinkPrototype.addListener(transientEntityStore, this)
  }

  /**
   * matchingStart is ignored and the first alias is always used. first() throws if the field has
   * no aliases.
   */
  override fun createFieldValue(entity: LinkTypeField, matchingStart: Int): LinkTypeFieldNode {
    return LinkTypeFieldNode(entity, entity.aliases.first())
  }

  private fun remove(linkPrototype: XdIssueLinkPrototype, direction: LinkDirection) {
    // The flag is true for OUTWARD and BOTH and false for INWARD. For example, removing INWARD
    // looks up the role name for false. The predicate keeps entries of other prototypes that share
    // the same alias.
    remove(treeKey, linkPrototype.getRoleName(direction != LinkDirection.INWARD), createParamPredicate(linkPrototype, direction))
    val localizedName = linkPrototype.localizedName
    // a localized prototype is also registered under its default-locale role name
    if (!localizedName.isNullOrEmpty()) {
      remove(treeKey, linkPrototype.getRoleNameInDefaultLocale(direction != LinkDirection.INWARD), createParamPredicate(linkPrototype, direction))
    }
  }

  /**
   * The predicate accepts only LinkTypeFieldNode entries whose link belongs to this prototype's
   * entity in exactly this direction. A node with a null link throws at the !!.
   */
  protected fun createParamPredicate(linkPrototype: XdIssueLinkPrototype, direction: LinkDirection): IPredicate<BaseFieldNode> {
    return object : IPredicate<BaseFieldNode> {
      override fun matches(fieldNode: BaseFieldNode): Boolean {
        if (fieldNode !is LinkTypeFieldNode) {
          return false
        }
        val link = fieldNode.field.link
        return link!!.prototype == linkPrototype.entity && link.direction == direction
      }
    }
  }

  /**
   * Bulk seeding takes the same path as a single addition, through addedAsync for each prototype.
   */
  override fun install() {
    this.installEntities(XdIssueLinkPrototype.all().asIterable())
  }
}

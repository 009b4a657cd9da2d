// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdLink
import kotlinx.dnq.link.XdOneChildToParentLink
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.link.XdToManyLink
import kotlinx.dnq.link.XdToOneLink
import kotlin.reflect.KProperty1

// ---- directed links: only this end is stored

/** An optional link to one entity of the type. */
fun <R : XdEntity, T : XdEntity> xdLink0_1(
        entityType: XdEntityType<T>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToOneLink<R, T, T?> = XdToOneLink({ entityType }, dbPropertyName, null, AssociationEndCardinality._0_1,
        AssociationEndType.DirectedAssociationEnd, onDelete, onTargetDelete)

/** A required link to one entity of the type. */
fun <R : XdEntity, T : XdEntity> xdLink1(
        entityType: XdEntityType<T>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToOneLink<R, T, T> = XdToOneLink({ entityType }, dbPropertyName, null, AssociationEndCardinality._1,
        AssociationEndType.DirectedAssociationEnd, onDelete, onTargetDelete)

/** A link to any number of entities of the type. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
        entityType: XdEntityType<T>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToManyLink<R, T> = XdToManyLink({ entityType }, dbPropertyName, null, AssociationEndCardinality._0_n,
        AssociationEndType.DirectedAssociationEnd, onDelete, onTargetDelete)

// ---- undirected links: both ends are stored and kept in step

/** An optional link to one entity whose [oppositeLink] points back. */
fun <R : XdEntity, T : XdEntity> xdLink0_1(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToOneLink<R, T, T?> = XdToOneLink({ XdLink.typeOfOwner<T>(oppositeLink) }, dbPropertyName, oppositeLink,
        AssociationEndCardinality._0_1, AssociationEndType.UndirectedAssociationEnd, onDelete, onTargetDelete)

/** A required link to one entity whose [oppositeLink] points back. */
fun <R : XdEntity, T : XdEntity> xdLink1(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToOneLink<R, T, T> = XdToOneLink({ XdLink.typeOfOwner<T>(oppositeLink) }, dbPropertyName, oppositeLink,
        AssociationEndCardinality._1, AssociationEndType.UndirectedAssociationEnd, onDelete, onTargetDelete)

/** A link to any number of entities whose [oppositeLink] points back. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null,
        onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
        onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToManyLink<R, T> = XdToManyLink({ XdLink.typeOfOwner<T>(oppositeLink) }, dbPropertyName, oppositeLink,
        AssociationEndCardinality._0_n, AssociationEndType.UndirectedAssociationEnd, onDelete, onTargetDelete)

// ---- aggregations: a parent owns its children; deleting the parent deletes them

/** The child's link to its parent, whose [oppositeLink] holds the children. */
fun <R : XdEntity, T : XdEntity> xdParent(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null
): XdOneChildToParentLink<R, T> = XdOneChildToParentLink({ XdLink.typeOfOwner<T>(oppositeLink) }, oppositeLink, dbPropertyName)

/** The parent's children, whose [oppositeLink] points to the parent. */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null
): XdParentToManyChildrenLink<R, T> = XdParentToManyChildrenLink({ XdLink.typeOfOwner<T>(oppositeLink) }, oppositeLink, dbPropertyName, false)

/** The parent's optional single child, whose [oppositeLink] points to the parent. */
fun <R : XdEntity, T : XdEntity> xdChild0_1(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null
): XdToOneLink<R, T, T?> = XdToOneLink({ XdLink.typeOfOwner<T>(oppositeLink) }, dbPropertyName, oppositeLink,
        AssociationEndCardinality._0_1, AssociationEndType.ParentEnd, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR)

/** The parent's required single child, whose [oppositeLink] points to the parent. */
fun <R : XdEntity, T : XdEntity> xdChild1(
        oppositeLink: KProperty1<T, *>,
        dbPropertyName: String? = null
): XdToOneLink<R, T, T> = XdToOneLink({ XdLink.typeOfOwner<T>(oppositeLink) }, dbPropertyName, oppositeLink,
        AssociationEndCardinality._1, AssociationEndType.ParentEnd, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR)

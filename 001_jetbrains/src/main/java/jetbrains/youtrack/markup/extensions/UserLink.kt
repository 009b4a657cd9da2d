/*
 * User link whose HTML attributes add the user's entity ID as data-user-id beside href and title.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.persistent.XdUser

class UserLink(entity: XdUser) : ParametrizedEntityLink<XdUser>(entity) {
    override val attributesMap: Map<String, String?>
        get() = mapOf(
                "href" to destination,
                "title" to title,
                "data-user-id" to entity.entity.toIdString()
        )
}

/*
 * Gives EventCategory implementations defaults: the id is the runtime class's simple name, the
 * name comes from the constructor, and most hooks return null.
 */
package jetbrains.youtrack.api.events

import jetbrains.youtrack.api.parser.IField

abstract class AbstractEventCategory(private val _name: String) : EventCategory {

    val `$type`: String
        get() = javaClass.name

    override fun getId(): String = javaClass.simpleName

    override fun getName(): String = _name

    override fun getRenderer(e: Event): EventRenderer? = null

    override fun createAdapter(e: Event): EventNotificationAdapter? = null

    /**
     * Each proxy wraps the event together with this category.
     */
    override fun createProxyEvent(e: Event): Event = ProxyEventAdapter(e, this)

    override fun getField(event: Event): IField? = null

    override fun createActivity(e: Event): Any? = null

}

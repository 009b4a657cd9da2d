package jetbrains.youtrack.api.events

interface EventSource {
    fun getOrdinal(): Int

    fun getType(): String

    fun getCategories(): List<EventCategory>

    fun matchCategories(selector: EventSelector): Boolean

    /**
     * @param selector to fetch direct events
     */
    fun getDirectEvents(selector: EventSelector): Iterable<Event>

    /**
     * @param selector to fetch reverse events
     */
    fun getReverseEvents(selector: EventSelector): Iterable<Event>
}

package jetbrains.jetpass.hub2hub.stateMachine

/**
 * A state machine over the states [S], kept wherever the subclass keeps it ([getCurrentState],
 * [setCurrentState]). The subclass describes in [describeStates] what each state does on entry
 * ([EventDescriptor.onEnter]) and with each event ([EventDescriptor.onEvent]); [fireEvent] hands an
 * event to the handler of the current state, which may move on with [EventDescriptor.transitTo].
 * An event the current state has no handler for is ignored.
 */
abstract class StateMachine<S : Any> {

    private val descriptors = LinkedHashMap<S, EventDescriptor>()
    private var described = false

    abstract fun getCurrentState(): S
    abstract fun setCurrentState(state: S)

    /** Describes the states with [state]; called once, before the first event. */
    protected abstract fun describeStates()

    /** What the state does; a state described twice is the same descriptor. */
    protected fun state(state: S): EventDescriptor = descriptors.getOrPut(state) { EventDescriptor(state) }

    /** Hands the event to the current state's handler. */
    protected fun fireEvent(event: Any) {
        ensureDescribed()
        descriptors[getCurrentState()]?.handle(event)
    }

    private fun ensureDescribed() {
        if (!described) {
            described = true
            describeStates()
        }
    }

    /** The entry action and the event handler of one state. */
    inner class EventDescriptor(val state: S) {
        private var enter: (EventDescriptor.() -> Unit)? = null
        private var event: (EventDescriptor.(Any) -> Unit)? = null

        /** Runs each time the machine enters the state. */
        fun onEnter(action: EventDescriptor.() -> Unit): EventDescriptor = apply { enter = action }

        /** Handles the events that come while the machine is in the state. */
        fun onEvent(handler: EventDescriptor.(Any) -> Unit): EventDescriptor = apply { event = handler }

        /** Moves the machine to [target] and runs the entry action of [target]. */
        fun transitTo(target: S) {
            setCurrentState(target)
            val next = descriptors[target] ?: return
            next.enter?.invoke(next)
        }

        internal fun handle(e: Any) {
            event?.invoke(this, e)
        }
    }
}

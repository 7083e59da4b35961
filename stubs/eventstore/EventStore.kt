// Stand-in for an event transport's event store: events kept in memory, and critical sections run under its lock.
package eventstore

import transportcore.TransportContext
import transportcore.TransportEvent

class EventStore {
    fun interface CriticalSection<T> {
        fun execute(): T
    }

    private val lock = Any()

    /** The persisted events, oldest first. */
    val events = ArrayList<Pair<TransportContext, TransportEvent>>()

    fun persist(context: TransportContext, event: TransportEvent) {
        synchronized(lock) { events.add(context to event) }
    }

    fun <T> runCriticalSection(section: CriticalSection<T>): T = synchronized(lock) { section.execute() }
}

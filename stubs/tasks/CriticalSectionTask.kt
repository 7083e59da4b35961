// Stand-in for an event transport's scheduling step run inside the event store's critical section.
package tasks

import eventstore.EventStore
import scheduling.DefaultScheduler
import transportcore.TransportContext
import transportcore.TransportEvent

/** Kind 1, the only one made, persists the event in the scheduler's store. */
class CriticalSectionTask(
    private val scheduler: DefaultScheduler,
    private val context: TransportContext,
    private val event: TransportEvent,
    val kind: Int
) : EventStore.CriticalSection<Any?> {
    override fun execute(): Any? {
        scheduler.guard.persist(context, event)
        return null
    }
}

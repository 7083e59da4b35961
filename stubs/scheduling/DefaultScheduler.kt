// Stand-in for an event transport's scheduler: its backends and the store that guards scheduling.
package scheduling

import backendimpl.BackendRegistry
import eventstore.EventStore
import java.util.logging.Logger

class DefaultScheduler(val backendRegistry: BackendRegistry, val guard: EventStore) {
    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger(DefaultScheduler::class.java.name)
    }
}

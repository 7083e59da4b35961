// Stand-in for an event transport's backends: a backend adds its metadata to each event, and the registry finds backends by name.
package backendimpl

import transportcore.TransportEvent

class DecoratingBackend(private val metadata: Map<String, String>) {
    fun decorate(event: TransportEvent) = event.copy(metadata = event.metadata + metadata)
}

class BackendRegistry(private val backends: Map<String, DecoratingBackend>) {
    fun get(name: String): DecoratingBackend? = backends[name]
}

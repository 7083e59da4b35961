// Stand-in for an event transport's context (the backend it goes to) and event.
package transportcore

data class TransportContext(val backendName: String)

data class TransportEvent(val name: String, val payload: String, val metadata: Map<String, String> = emptyMap())

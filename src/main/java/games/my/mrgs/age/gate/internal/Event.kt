package games.my.mrgs.age.gate.internal

/**
 * An age gate event for the server's metrics: eventId tells the kind, eventNumber orders the events
 * of this install (EventStorage gives it when the event is stored).
 */
internal sealed class Event(val eventId: Int) {
    var eventNumber: Long = 0
    open val errorCode: Int? get() = null
    open val errorText: String? get() = null

    class Requested : Event(1)
    class Verified : Event(2)
    class Supervised : Event(3)
    class SupervisedApprovalPending : Event(4)
    class SupervisedApprovalDenied : Event(5)
    class Unknown : Event(6)
    class NotApplicable : Event(7)

    class Error(domain: String, code: Int, message: String) : Event(8) {
        override val errorCode: Int = code
        override val errorText: String = "$domain: $message"
    }

    /**
     * An event read back from EventStorage.
     */
    class Stored(eventId: Int, number: Long, override val errorCode: Int?, override val errorText: String?) : Event(eventId) {
        init {
            eventNumber = number
        }
    }
}

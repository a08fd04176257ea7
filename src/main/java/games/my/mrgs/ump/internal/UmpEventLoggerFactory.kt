/*
 * Supplies a fresh MetricBuffer each time this factory is invoked.
 */
package games.my.mrgs.ump.internal

internal object UmpEventLoggerFactory : () -> MetricBuffer {
    override fun invoke(): MetricBuffer {
        return MetricBuffer()
    }
}

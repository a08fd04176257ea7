package games.my.mrgs.metrics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

final class MetricEventEnrichment {

    private MetricEventEnrichment() {
    }

    /**
     * When it is recorded, a metric gets the time and the user of that moment.
     */
    static void enrichBefore(MetricEvent event, Consumer<MetricEvent> consumer) {
        event.time = MRGS.timeUnix();
        event.userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
        consumer.accept(event);
    }

    /**
     * When they are sent, the metrics get the device id.
     */
    static void enrichAfter(List<MetricEvent> events, Consumer<List<MetricEvent>> consumer) {
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            for (MetricEvent event : events) {
                event.deviceId = deviceId;
            }
            consumer.accept(events);
        });
    }
}

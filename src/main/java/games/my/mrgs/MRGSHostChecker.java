package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import games.my.mrgs.internal.hostchecker.HostChecker;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Checks which of the given hosts answer over HTTP(S): reachable hosts come sorted by response time,
 * the others with the error that stopped them; the callback runs on the main thread.
 */
public abstract class MRGSHostChecker {

    @NonNull
    public static MRGSHostChecker getInstance() {
        return Holder.INSTANCE;
    }

    public abstract void check(@NonNull List<String> hosts, @NonNull Consumer<HostCheckResult> callback);

    public abstract void check(@NonNull List<String> hosts,
                               @NonNull HostCheckConfig config,
                               @NonNull Consumer<HostCheckResult> callback);

    public abstract static class HostCheckConfig {

        @NonNull
        public static Builder newBuilder() {
            return new games.my.mrgs.internal.hostchecker.HostCheckConfig.Builder();
        }

        public abstract int getRetryCount();

        public abstract long getRetryDelayMs();

        public abstract long getConnectTimeoutMs();

        public abstract long getReadTimeoutMs();

        public abstract static class Builder {

            @NonNull
            public abstract Builder setRetryCount(int retryCount);

            @NonNull
            public abstract Builder setRetryDelayMs(long retryDelayMs);

            @NonNull
            public abstract Builder setConnectTimeoutMs(long connectTimeoutMs);

            @NonNull
            public abstract Builder setReadTimeoutMs(long readTimeoutMs);

            @NonNull
            public abstract HostCheckConfig build();
        }
    }

    public interface HostCheckResult {

        /** The fastest reachable host, or null when none answered. */
        @Nullable
        HostInfo getBestHost();

        @NonNull
        List<HostInfo> getHosts();

        @NonNull
        List<UnreachableHostInfo> getUnreachableHosts();
    }

    public interface HostInfo {

        @NonNull
        String getHost();

        long getResponseTimeMs();

        int getHttpStatusCode();
    }

    public interface UnreachableHostInfo {

        @NonNull
        String getHost();

        /** Its code: -1 bad URL, -2 unknown host, -3 timeout, -4 refused, -5 SSL, -6 other I/O, -7 other. */
        @NonNull
        MRGSError getError();
    }

    private static final class Holder {
        static final MRGSHostChecker INSTANCE = new HostChecker();
    }
}

package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A source of one device identifier (advertising or vendor id). getId and hasId answer from what
 * getInfo last fetched; getInfo may block and must not run on the main thread.
 */
public interface IdClient {

    boolean isAvailable(@NonNull Context context);

    @Nullable
    String getId();

    boolean hasId();

    @NonNull
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    interface Info {

        @Nullable
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}

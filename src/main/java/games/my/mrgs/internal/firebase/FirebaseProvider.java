package games.my.mrgs.internal.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * What the Firebase module offers the core once it is loaded: ad revenue goes to Firebase
 * Analytics through it.
 */
public interface FirebaseProvider {

    void logAdRevenue(@NonNull String source, @NonNull String sourceUnitID, @Nullable String desiredAdUnitType, double value, @Nullable Map<String, String> customEventPayload);
}

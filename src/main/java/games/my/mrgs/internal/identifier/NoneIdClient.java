package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The client used when ids are disabled (user anonymization) or the platform has none: it never
 * has an id, and getInfo throws.
 */
public final class NoneIdClient implements IdClient {

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return false;
    }

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception {
        throw new UnsupportedOperationException("No id on this platform or with anonymization enabled");
    }
}

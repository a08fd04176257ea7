/*
 * Holds the current user id behind an abstract API, served by one MRGSUsersImpl created at class
 * load. The id may be null, and can be read as a nullable String or wrapped in an Optional.
 */
package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user.
 */
public abstract class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsersImpl();

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    public abstract void setCurrentUserId(@Nullable String userId);

    @Nullable
    public abstract String getCurrentUserId();

    public abstract Optional<String> getCurrentUserIdOptional();
}

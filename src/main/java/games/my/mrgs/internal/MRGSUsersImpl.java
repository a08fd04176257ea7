/*
 * Holds the current user id in a volatile field; an empty or null id is stored as null, so both
 * getters then report no user.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

public final class MRGSUsersImpl extends MRGSUsers {
    private volatile String currentUserId;

    @Override
    public void setCurrentUserId(String userId) {
        currentUserId = userId == null || userId.isEmpty() ? null : userId;
    }

    @Override
    public String getCurrentUserId() {
        return currentUserId;
    }

    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}

package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;

/**
 * The MY.GAMES account of the current player, when the game signs in with one.
 */
public final class MyGamesUtils {

    private MyGamesUtils() {
    }

    /**
     * The MY.GAMES user id, or null when nobody signed in with a MY.GAMES account. The account
     * module that signs players in is not part of this build, so no one is signed in.
     */
    @Nullable
    public static String retrieveUserId() {
        return null;
    }
}

/*
 * Abstract view of the game application's identity: app id, version, build and package name. It is
 * served from a single MRGSApplicationImpl created when the class loads.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The game's application as the SDK knows it.
 */
public abstract class MRGSApplication {
    private static final MRGSApplication INSTANCE = new MRGSApplicationImpl();

    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    public abstract String getAppId();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();

    public abstract String getPackageName();
}

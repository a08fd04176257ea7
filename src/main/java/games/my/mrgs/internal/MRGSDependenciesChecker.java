package games.my.mrgs.internal;

/**
 * The version of the SDK's dependencies bundled with this build.
 */
public final class MRGSDependenciesChecker {
    public static final String DEPENDENCIES_VERSION = "6.38.3";

    private MRGSDependenciesChecker() {
    }

    public static boolean hasSameVersion(String version) {
        return DEPENDENCIES_VERSION.equals(version);
    }
}

package games.my.mrgs;

/**
 * The store the game is built for.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    SAMSUNG,
    HUAWEI,
    FACEBOOK_CLOUD
}

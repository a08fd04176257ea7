package games.my.mrgs.internal;

/**
 * Implemented by a module that tracks mobile installs; the remote config asks for its settings when
 * one is loaded.
 */
public interface MobTrackingBridge {
}

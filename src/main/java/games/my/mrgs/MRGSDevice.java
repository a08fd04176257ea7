package games.my.mrgs;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The device the game runs on.
 */
public abstract class MRGSDevice {
    private static final MRGSDevice INSTANCE = new DeviceImpl();

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    public abstract String getCountry();

    public abstract String getLanguage();

    public abstract String getSystemVersion();

    /**
     * Gives the OpenUDID to the callback.
     */
    public abstract void getOpenUDID(Consumer<String> callback);
}

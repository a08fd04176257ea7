package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Server data and promo banners of the game, delivered to the delegate given at start.
 */
public final class MRGSServerData {
    private static final MRGSServerData INSTANCE = new MRGSServerData();

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }

    private MRGSServerData() {
    }

    public static MRGSServerData getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server for the server data and the promo banners.
     */
    public void enable() {
        for (String action : new String[]{"ServerData", "PromoBanners"}) {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", action));
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }
}

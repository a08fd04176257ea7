package games.my.mrgs.internal;

/**
 * Where the SDK's server is: a setting (see MRGSHostImpl).
 */
public interface MRGSHost {
    /**
     * Base address of the server, ending with "/".
     */
    String getMRGSHost();

    /**
     * The host as set, or the default one.
     */
    String getHost();

    boolean isUsingDefaultHost();

    String complianceInfo(String projectId);

    String validateGooglePurchase(String appId);
}

package games.my.mrgs.gdpr;

import androidx.annotation.Keep;

/**
 * Why the agreement should be shown, as answered by MRGSGDPR#shouldShowAgreement.
 */
@Keep
public enum MRGSGDPRShowReason {
    NONE,
    INITIAL,
    VERSION_UPDATE,
    PUBLISHER_UPDATE
}

package games.my.mrgs.gdpr;

import androidx.annotation.Keep;

/**
 * The regulation the user falls under, from the compliance info.
 */
@Keep
public enum MRGSGDPRRegulation {
    NONE,
    GDPR,
    PIPA
}

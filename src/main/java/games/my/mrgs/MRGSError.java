/*
 * An immutable error value of domain, code and text. The two-argument constructor fills in the
 * SDK's own domain, so only errors from elsewhere need a domain given.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * An error reported to the game's callbacks: a domain, a code and a text.
 */
public class MRGSError {
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        // A null domain or text prints as null rather than failing.
        return "MRGSError{domain=" + domain + ", code=" + errorCode + ", text=" + errorText + "}";
    }
}

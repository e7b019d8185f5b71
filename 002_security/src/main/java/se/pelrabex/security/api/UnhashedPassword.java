package se.pelrabex.security.api;

/**
 * A password in clear text together with the hash version requested for it.
 */
public final class UnhashedPassword {

    private final String clearText;
    private final int requestedHashVersion;

    /**
     * requestedHashVersion is the version to check at or upgrade to. checkPassword rejects it when
     * it is lower than the stored version.
     */
    public UnhashedPassword(String clearText, int requestedHashVersion) {
        this.clearText = clearText;
        this.requestedHashVersion = requestedHashVersion;
    }

    /**
     * Package-private, so the clear text is only reachable within this package.
     */
    String clearText() {
        return clearText;
    }

    public int hashVersion() {
        return requestedHashVersion;
    }
}

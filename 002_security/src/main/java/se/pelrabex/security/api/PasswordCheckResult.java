package se.pelrabex.security.api;

/**
 * Outcome of a password check together with the hash to store. A hash that differs from the one
 * checked signals an upgrade that should be persisted.
 */
public interface PasswordCheckResult {

    /**
     * Was the check positive?
     *
     * @return True if the password check gave a positive result.
     */
    boolean ok();

    /**
     * Returns a new password hash. If this is of a new version, this new item
     * can be persisted in the store.
     *
     * @return A new version of the password hash if this is newer, otherwise the
     * same as provided in the password check.
     */
    HashedPassword hashedPassword();
}

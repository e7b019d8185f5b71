/*
 * Records the outcome of a password check: whether it passed, and which hash goes with the result.
 * A check starts from toTest(), which holds the stored hash and is not ok. From it a result is
 * derived: fail() logs at INFO and drops the hash, okSameVersion() keeps the stored hash, and
 * okNewVersion() carries a replacement hash. Each call returns a new object.
 */
package se.pelrabex.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.PasswordCheckResult;

public final class PasswordResult implements PasswordCheckResult {
    private final boolean ok;
    private final HashedPassword hashedPassword;

    private PasswordResult(HashedPassword password, boolean ok) {
        this.ok = ok;
        this.hashedPassword = password;
    }

    public static PasswordResult toTest(HashedPassword hashedPassword) {
        return new PasswordResult(hashedPassword, false);
    }

    /**
     * The message uses java.util.logging placeholders such as {0}, which are filled from params.
     */
    public PasswordResult fail(String message, Object...params) {
        Logger.getLogger(PasswordResult.class.getName()).log(Level.INFO, message, params);
        return new PasswordResult(null, false);
    }

    public PasswordResult okSameVersion() {
        return new PasswordResult(hashedPassword, true);
    }

    public PasswordResult okNewVersion(HashedPassword newPasswordHash) {
        return new PasswordResult(newPasswordHash, true);
    }

    @Override
    public boolean ok() {
        return ok;
    }

    @Override
    public HashedPassword hashedPassword() {
        return hashedPassword;
    }
}

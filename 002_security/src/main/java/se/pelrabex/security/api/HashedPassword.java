/*
 * Holds a stored password hash together with its salt and the version number of the scheme that
 * made it. Hash and salt are required. equals compares version, hash and salt, with the hash
 * compared through Security.stringCompare.
 */
package se.pelrabex.security.api;

import java.util.Objects;

import se.pelrabex.security.Salt;

public final class HashedPassword {
    private final String hash;
    private final Salt salt;
    /**
     * Any int is accepted; two hashes with different versions are never equal.
     */
    private final int version;

    public HashedPassword(String hash, Salt salt, int version) {
        Objects.requireNonNull(hash);
        Objects.requireNonNull(salt);
        this.hash = hash;
        this.salt = salt;
        this.version = version;
    }

    public String hash() {
        return hash;
    }

    public Salt salt() {
        return salt;
    }

    public int hashVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HashedPassword that = (HashedPassword) o;

        // The version is compared first, so a version mismatch returns false before stringCompare
        // runs.
        return version == that.version && Security.stringCompare(hash, that.hash) && salt.equals(that.salt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash, salt, version);
    }
}

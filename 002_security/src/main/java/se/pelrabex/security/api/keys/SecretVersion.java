package se.pelrabex.security.api.keys;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Value holder for one version of a named secret. Only the name and version ID are required. The
 * other fields may be absent.
 */
public class SecretVersion {

    private final String secretName;
    private final String       versionId;
    private final OffsetDateTime createdOn;
    private final OffsetDateTime expiresOn;
    private final boolean      enabled;
    private final Map<String, String> tags;

    /**
     * Constructs a new SecretVersion instance.
     *
     * @param secretName The name of the secret.
     * @param versionId  The unique version ID of the secret.
     * @param createdOn  The creation timestamp of this version.
     * @param expiresOn  The expiration timestamp of this version (can be null).
     * @param enabled    Whether this version is enabled.
     * @param tags       A map of tags associated with this secret version. If
     *                   null, an empty map is created.
     */
    public SecretVersion(String secretName,String versionId, OffsetDateTime createdOn,OffsetDateTime expiresOn,boolean enabled,
            Map<String, String> tags) {

        // Both identity fields fail fast with a NullPointerException whose message is the
        // parameter name.
        this.secretName = Objects.requireNonNull(secretName,"secretName");
        this.versionId = Objects.requireNonNull(versionId,"versionId");
        // Neither timestamp is checked, so either may be null.
        this.createdOn = createdOn;
        this.expiresOn = expiresOn;
        this.enabled   = enabled;
        // Copying means later changes to the caller's map do not show here. A null map becomes an
        // empty one, so getTags never returns null.
        this.tags = tags != null ? new HashMap<>(tags) : new HashMap<>();
    }

    /**
     * Gets the name of the secret associated with this version.
     *
     * @return The secret name as a String.
     */
    public String getSecretName() {
        return secretName;
    }

    /**
     * Gets the version ID of this secret.
     *
     * @return The version ID as a String.
     */
    public String getVersionId() {
        return versionId;
    }

    /**
     * Gets the creation timestamp of this secret version.
     *
     * @return The creation timestamp as an OffsetDateTime.
     */
    public OffsetDateTime getCreatedOn() {
        return createdOn;
    }

    /**
     * Gets the expiration timestamp of this secret version.
     *
     * @return The expiration timestamp as an OffsetDateTime, or null if the
     *         version never expires.
     */
    public OffsetDateTime getExpiresOn() {
        return expiresOn;
    }

    /**
     * Gets a value indicating whether this secret version is enabled.
     *
     * @return True if the secret version is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the tags associated with this secret version.
     *
     * @return An unmodifiable map of tag key-value pairs. If no tags exist, an
     *         empty map is returned.
     */
    public Map<String, String> getTags() {
        // A read-only view rather than a copy. It stays stable because the internal map is never
        // mutated after construction.
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public String toString() {
        // Tags are left out of this text.
        return String.format(
                "SecretVersion{name='%s', versionId='%s', createdOn=%s, expiresOn=%s, enabled=%s}",
                secretName, versionId, createdOn, expiresOn, enabled);
    }

    // Identity is the secret name together with the version ID.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The pattern test is also false for null, so no separate null check is needed.
        if (!(o instanceof SecretVersion that)) {
            return false;
        }
        return Objects.equals(secretName, that.secretName) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. Two versions that differ only in
        // enabled or tags are therefore equal, and a HashSet keeps just the first one added.
        return Objects.hash(secretName, versionId);
    }
}

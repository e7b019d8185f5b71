/*
 * Checks that CachedKeyVault keeps fetched entries while the wrapped vault changes underneath it,
 * and fetches them again after an explicit invalidation. It also checks that storing through the
 * cache drops the stale entry and that version queries pass through.
 */
package se.pelrabex.security.server.keyvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.api.keys.SymmetricKey;
import se.pelrabex.stubs.keyvault.InMemoryKeyVault;

class CachedKeyVaultTest {

    @Test
    void keepsFetchedEntriesUntilInvalidated() {
        // A spy on the in-memory vault lets the test count how often the cache fetches from it.
        InMemoryKeyVault vault = spy(new InMemoryKeyVault());
        SymmetricKey first = SymmetricKey.create();
        vault.storeKey(first, "sym", true);
        vault.storeSecret("secret", "one", true);
        CachedKeyVault cached = new CachedKeyVault(vault);

        assertSame(first, cached.getSymmetricKey("sym"));
        assertEquals("one", cached.getSecret("secret"));
        SymmetricKey rotated = SymmetricKey.create();
        // These rotations go straight to the wrapped vault, so the cache still holds the first
        // values.
        vault.storeKey(rotated, "sym", true);
        vault.storeSecret("secret", "two", true);
        assertSame(first, cached.getSymmetricKey("sym"));
        assertEquals("one", cached.getSecret("secret"));
        // Two gets of sym have led to only one fetch.
        verify(vault, times(1)).getSymmetricKey("sym");

        cached.invalidateSymmetricKey("sym");
        cached.invalidateSecret("secret");
        assertSame(rotated, cached.getSymmetricKey("sym"));
        assertEquals("two", cached.getSecret("secret"));
        // Invalidation forces a second fetch, which returns the rotated key.
        verify(vault, times(2)).getSymmetricKey("sym");
    }

    @Test
    void storingThroughTheCacheDropsTheEntry() {
        CachedKeyVault cached = new CachedKeyVault(new InMemoryKeyVault());
        SymmetricKey first = SymmetricKey.create();
        // Storing through the cache before any get leaves nothing stale, so the get fetches the
        // stored key.
        cached.storeKey(first, "sym", true);
        assertSame(first, cached.getSymmetricKey("sym"));
        SymmetricKey second = SymmetricKey.create();
        cached.storeKey(second, "sym", true);
        // The second store through the cache dropped the cached first key, so the get returns a
        // different key.
        assertNotSame(first, cached.getSymmetricKey("sym"));
        cached.storeSecret("s", "v1", true);
        // Both version queries pass straight through to the in-memory vault, whose current version
        // is the first active one.
        assertEquals(cached.getKeyVersion("s"), cached.getActiveSecretVersions("s").get(0).getVersionId());
    }
}

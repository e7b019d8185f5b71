/*
 * Decodes standard Base64 text to bytes; invalid input throws IllegalArgumentException.
 */
package se.pelrabex.security.api.encryption;

import java.util.Base64;

final class CryptoUtils {
	private CryptoUtils() {}

	static byte[] base64Decode(String base64) {
		return Base64.getDecoder().decode(base64);
	}
}

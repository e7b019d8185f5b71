/*
 * Unchecked exception built from either an underlying cause or a message, so callers need not
 * declare it.
 */
package se.pelrabex.security.api;

public final class JWTException extends RuntimeException {
    
    public JWTException(Throwable cause) {
        super(cause);
    }
    
    public JWTException(String s) {
        super(s);
    }
}

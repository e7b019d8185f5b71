/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

/** A locale such as en_GB; written as its combined ISO code, also as a JSON map key. */
public final class RestLocale {
    public static final RestLocale en_GB = new RestLocale("en_GB");

    private final String code;

    private RestLocale(String code) {
        this.code = code;
    }

    public static RestLocale of(String code) {
        return en_GB.code.equals(code) ? en_GB : new RestLocale(code);
    }

    public String getCombinedISOCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestLocale && code.equals(((RestLocale) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}

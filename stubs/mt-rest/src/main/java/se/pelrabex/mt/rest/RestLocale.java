/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

/**
 * The locales the MT Server knows. An enum, so a JSON map keyed by locale is written with the
 * combined ISO code as each key.
 */
public enum RestLocale {
    en_GB, en_US, sv_SE, de_DE, fr_FR, fi_FI, nb_NO, da_DK;

    public static RestLocale of(String code) {
        return valueOf(code);
    }

    public String getCombinedISOCode() {
        return name();
    }
}

/*
 * Gives each key or secret constant a fixed identifier string, held in the field and returned by
 * keyName(), which fits the String keyName parameters that KeyVault takes.
 */
package se.pelrabex.security.api.keys;

public enum KeyNames {
    IDP_SYMMETRIC_ENCRYPTION_KEY  ("2fa3ec94-b622-11ea-b3de-0242ac130004"),
    IDP_SYMMETRIC_SIGN_KEY        ("2fa3eeec-b622-11ea-b3de-0242ac130004"),
    IDP_ASYMMETRIC_SIGN_KEY       ("2fa3eff0-b622-11ea-b3de-0242ac130004"),
    AS_SYMMETRIC_ENCRYPTION_KEY   ("06d5e931-ad3a-438c-8f93-20d15c7846a4"),
    AS_ASYMMETRIC_SIGN_KEY        ("8e3baf79-a40a-4f04-8a9e-b77226515796"),

    SLAS_USER_ASYMMETRIC_KEY      ("90952da1-43ea-46d8-8c2c-e92a96c047d0"),
    CO_USER_ASYMMETRIC_KEY        ("149e4483-91a9-48c3-a583-18f14769e922"),
    CO_SYMMETRIC_KEY              ("75324ffc-a9d3-4aa5-ba06-eb69f1241a7c"),
    ZENDESK_SYMMETRIC_SIGN_KEY    ("344b6839-d3e5-43fc-b46d-3c4b9dc019c1"),

    FORTNOX_REFRESH_TOKEN         ("3604bdaf-c6b8-4330-b9b9-701dd970a2e5");


    /**
     * Lookups must pass keyName(), not name() or toString(), since those return the constant's own
     * identifier, such as IDP_SYMMETRIC_ENCRYPTION_KEY, instead.
     */
    private final String keyName;

    KeyNames(String name) {
        keyName = name;
    }

    public String keyName() {
        return keyName;
    }
}

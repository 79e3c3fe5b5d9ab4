/*
 * Reads three settings from the library configuration object; a missing website is empty and a
 * missing requiresPassword is false.
 */
package com.pritetor.ctobjects;

import org.json.JSONObject;

/**
 * The library the app serves, made from its own configuration (library.json).
 */
public class CTLibrary {
    public String website;
    public JSONObject customWebsites;
    public boolean requiresPassword;

    public CTLibrary(JSONObject configuration) {
        website = configuration.optString("website");
        customWebsites = configuration.optJSONObject("customWebsites");
        // customWebsites is never null, so callers can use its opt methods straight away.
        if (customWebsites == null) {
            customWebsites = new JSONObject();
        }
        requiresPassword = configuration.optBoolean("requiresPassword");
    }
}

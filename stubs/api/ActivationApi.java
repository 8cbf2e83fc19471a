package api;

import org.json.JSONObject;

import model.LicenseInfo;

/**
 * Stand-in for the licence server's client. It always refuses: no record parses into a licence.
 */
public class ActivationApi {

    public static LicenseInfo parseLicense(JSONObject license) {
        return null;
    }
}

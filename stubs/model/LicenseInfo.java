package model;

/**
 * Stand-in for the licence server's licence record. The stand-in server never hands one out.
 */
public class LicenseInfo {

    public boolean isActivated() {
        return false;
    }

    public String getDeviceId() {
        return null;
    }
}

// Stand-in for the Samsung KNOX device SDK's phone restriction policy (a device's own SDK, not served): nothing is applied, each call answers false.
package android.app.enterprise;

public class PhoneRestrictionPolicy {

    public boolean allowIncomingMms(boolean enable) {
        return false;
    }

    public boolean allowIncomingSms(boolean enable) {
        return false;
    }

    public boolean allowOutgoingMms(boolean enable) {
        return false;
    }

    public boolean allowOutgoingSms(boolean enable) {
        return false;
    }

    public boolean setEmergencyCallOnly(boolean enable) {
        return false;
    }
}

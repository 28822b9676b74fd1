// Stand-in for the Samsung KNOX device SDK's policy manager (a device's own SDK, not served): its policies apply nothing.
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {

    public EnterpriseDeviceManager(Context context) {
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public LocationPolicy getLocationPolicy() {
        return new LocationPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }
}

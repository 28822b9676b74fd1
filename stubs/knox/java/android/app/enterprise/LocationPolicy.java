// Stand-in for the Samsung KNOX device SDK's location policy (a device's own SDK, not served): nothing is applied, each call answers false.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class LocationPolicy {

    public boolean setGPSStateChangeAllowed(boolean allow) {
        return false;
    }

    public boolean setLocationProviderState(String provider, boolean enable) {
        return false;
    }

    public boolean startGPS(boolean start) {
        return false;
    }

    public List<String> getAllLocationProviders() {
        return new ArrayList<String>();
    }
}

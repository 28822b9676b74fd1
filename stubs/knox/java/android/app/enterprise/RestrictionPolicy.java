// Stand-in for the Samsung KNOX device SDK's restriction policy (a device's own SDK, not served): nothing is applied, each call answers false.
package android.app.enterprise;

/**
 * Each method changes nothing and answers false, which the device SDK returns only when a policy
 * could not be applied.
 */
public class RestrictionPolicy {

    public boolean allowAndroidBeam(boolean enable) {
        return false;
    }

    public boolean allowAudioRecord(boolean enable) {
        return false;
    }

    public boolean allowBluetooth(boolean enable) {
        return false;
    }

    public boolean allowDeveloperMode(boolean enable) {
        return false;
    }

    public boolean allowSDCardWrite(boolean enable) {
        return false;
    }

    public boolean allowUsbHostStorage(boolean enable) {
        return false;
    }

    public boolean allowVideoRecord(boolean enable) {
        return false;
    }

    public boolean allowWiFi(boolean enable) {
        return false;
    }

    public boolean setCameraState(boolean enable) {
        return false;
    }

    public boolean setClipboardEnabled(boolean enable) {
        return false;
    }

    public boolean setEnableNFC(boolean enable) {
        return false;
    }

    public boolean setHeadphoneState(boolean enable) {
        return false;
    }

    public boolean setHomeKeyState(boolean enable) {
        return false;
    }

    public boolean setMicrophoneState(boolean enable) {
        return false;
    }

    public boolean setMockLocation(boolean enable) {
        return false;
    }

    public boolean setScreenCapture(boolean enable) {
        return false;
    }

    public boolean setSdCardState(boolean enable) {
        return false;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return false;
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return false;
    }

    public boolean setUsbTethering(boolean enable) {
        return false;
    }
}

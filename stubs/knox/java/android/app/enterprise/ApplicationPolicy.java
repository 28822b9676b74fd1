// Stand-in for the Samsung KNOX device SDK's app policy (a device's own SDK, not served): nothing is applied, each call answers false.
package android.app.enterprise;

public class ApplicationPolicy {

    public boolean setApplicationInstallationMode(int mode) {
        return false;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        return false;
    }

    public void setApplicationInstallationDisabled(String packageName) {
    }

    public void setApplicationInstallationEnabled(String packageName) {
    }

    public void setApplicationUninstallationDisabled(String packageName) {
    }

    public void setApplicationUninstallationEnabled(String packageName) {
    }

    public boolean changeApplicationIcon(String packageName, byte[] icon) {
        return false;
    }

    public boolean installApplication(String apkPath, boolean start) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }
}

// Stand-in for the Samsung KNOX licence manager (a device's own SDK, not served): it grants no licence. Activation
// always answers "fail" through the licence status broadcast, and the licence data can't be read.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

public class EnterpriseLicenseManager {

    private final Context mContext;

    private EnterpriseLicenseManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.setPackage(mContext.getPackageName());
        status.putExtra("edm.intent.extra.license.status", "fail");
        mContext.sendBroadcast(status);
    }

    public JSONArray getApiCallDataByAdmin(String packageName) {
        throw new SecurityException("no KNOX licence is active");
    }
}

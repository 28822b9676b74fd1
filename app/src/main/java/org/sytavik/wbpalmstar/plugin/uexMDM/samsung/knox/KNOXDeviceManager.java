/*
 * Wraps Samsung KNOX enterprise policy calls behind one shared instance, and keeps the KNOX
 * license key and its last error code in the "app" SharedPreferences. The constructor probes the
 * device once through checkKNOXactive. An EnterpriseDeviceManager is created only when that probe
 * succeeds or when a later setSuccess(true) arrives, and every method that uses it checks isKNOXok
 * first. setRegister starts license activation when KNOX is supported but not yet active. The
 * preference helpers let callers record a license outcome and later ask checkLicense whether the
 * same key already failed with a blocking code.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.samsung.knox;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class KNOXDeviceManager{

	/**
	 * Preference keys for the saved license string and its error code; every reader and writer
	 * below uses the same "app" preferences file.
	 */
	public static final String MDM_KEY_LICENSE = "mdm_license";
	public static final String MDM_KEY_ERROR_CODE = "mdm_error_code";
	private Context mContext;
	/**
	 * Gate for all policy calls: while it is false, mEDM may be null and each policy method
	 * returns before touching it.
	 */
	private boolean isKNOXok = false;
	/**
	 * Assigned only when isKNOXok becomes true, in the constructor or in setSuccess, so it is
	 * non-null whenever the gate is open.
	 */
	private EnterpriseDeviceManager mEDM;

	/**
	 * Set by checkKNOXactive once EnterpriseLicenseManager.getInstance succeeds on a qualifying
	 * Samsung device. It stays true even if the rest of the probe fails, and setRegister relies on
	 * that.
	 */
	private boolean isKNOXSupport = false;
	private static KNOXDeviceManager mInstance;
	private KNOXDeviceManager(Context mContext){
		// Keeps the application context so the shared instance holds no Activity. This must come
		// before checkKNOXactive, which reads mContext.
		this.mContext = mContext.getApplicationContext();
		isKNOXok = checkKNOXactive();
		if(isKNOXok){
			mEDM = new EnterpriseDeviceManager(this.mContext);
		}
	}
	/**
	 * Creates the instance lazily. The Context passed on later calls is ignored, so the first
	 * caller fixes both the context and the probe result.
	 */
	public static KNOXDeviceManager getmInstance(Context mContext){
		if(mInstance == null){
			mInstance = new KNOXDeviceManager(mContext);
		}
	return mInstance;
	}
	
	
	
	/**
	 * Lets a caller override the probe outcome. Passing true builds a fresh
	 * EnterpriseDeviceManager; passing false only closes the gate and leaves mEDM as it was.
	 */
	public void setSuccess(boolean isKNOXok){
		this.isKNOXok = isKNOXok;
		if(isKNOXok){
			mEDM = new EnterpriseDeviceManager(mContext);
		}
	}
	public boolean isKNOXactive() {
		return isKNOXok;
	}

	/**
	 * Synchronized so concurrent callers do not interleave activation requests. Nothing happens
	 * unless checkKNOXactive saw KNOX support and did not already mark KNOX active.
	 */
	public synchronized void setRegister(String licenseKey){
		if (this.isKNOXSupport) {
			// KNOX Activate

			if(!isKNOXok){

				EnterpriseLicenseManager ex = EnterpriseLicenseManager.getInstance(mContext);
				// No result is read here; license status broadcasts are handled by
				// LicenseReceiver, which forwards them to MDMService.
				ex.activateLicense(licenseKey);
			}
		}
	}
	/*
	 * Returns true only on a Samsung device (API 17+) whose license manager answers without error.
	 */
	public boolean checkKNOXactive(){
		// Starts true and is cleared either by the non-Samsung or old-SDK branch or by any
		// exception in the probe.
		boolean active = true;
		// Brand and manufacturer must both equal "samsung" exactly, which is case-sensitive, and
		// SDK_INT must be at least 17. For example, a Samsung device on API 16 goes straight to
		// the else branch with isKNOXSupport still false.
		if ("samsung".equals(Build.BRAND) && "samsung".equals(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 17) {
			try {
				EnterpriseLicenseManager ex = EnterpriseLicenseManager.getInstance(mContext);
				// Marked before the admin query so the catch below can tell a getInstance failure
				// (not supported) from a later failure (supported but not active).
				this.isKNOXSupport= true;

				LogUtils.i("KNOX Support", "isKNOXSupport");
				// Queried for this app's own package. An exception here leaves the device
				// supported but inactive, while a null result is only logged as "null" and active
				// stays true.
				JSONArray result = ex.getApiCallDataByAdmin(mContext.getPackageName());
				LogUtils.i("KnoxCheckTest",
                        (new StringBuilder(String.valueOf(result != null ? result.toString() : "null"))).append("  ").append(mContext.getPackageName()).toString());
			}catch (Exception e) {
				if(this.isKNOXSupport){
					LogUtils.i("KNOX CheckTest", "not Activity");
				}else{
					LogUtils.i("KNOX CheckTest", "not Support");
				}
				active =  false;
			}
		} else {
			active = false;
		}
		return active;
	}
	public boolean isKNOXSupport() {
		return isKNOXSupport;
	}
	public boolean setAndroidBeamEnable(boolean isEnable){
		// Restriction toggles like this one return the requested state once KNOX is active,
		// without reading the policy call's outcome; an exception is only logged and the argument
		// is still returned. When KNOX is inactive they return false.
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowAndroidBeam(isEnable);
			}catch(Exception e){
				LogUtils.oe("setAndroidBeamEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setAppInstallEnable(boolean isEnable){
		// Unlike the restriction toggles, the install and uninstall mode methods return the
		// policy's own result, which is false when KNOX is inactive or the call throws.
		boolean result = false;
		if(!isKNOXok){
			return false;
		}else{
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				if(isEnable){
					result = appPolicy.setApplicationInstallationMode(1);
				}else{
					result = appPolicy.setApplicationInstallationMode(0);
				}
			}catch(Exception e){
				LogUtils.oe("setAppInstallEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setAppUninstallEnable(boolean isEnable){
		boolean result = false;
		if(!isKNOXok){
			return result;
		}else{
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				if(isEnable){
					result = appPolicy.setApplicationUninstallationMode(1);
				}else{
					result = appPolicy.setApplicationUninstallationMode(0);
				}
			}catch(Exception e){
				LogUtils.oe("setAppUninstallEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * The per-package methods here and below do nothing when KNOX is inactive and report no result
	 * to the caller; failures are only logged.
	 */
	public void setApplicationInstallationDisabled(String packageName){
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				appPolicy.setApplicationInstallationDisabled(packageName);
			}catch(Exception e){
				LogUtils.oe("setApplicationInstallationDisabled by knox", e);
				e.printStackTrace();
			}
		}else{
			return;
		}
	}

	public void setApplicationInstallationEnabled(String packageName){
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				appPolicy.setApplicationInstallationEnabled(packageName);
			}catch(Exception e){
				LogUtils.oe("setApplicationInstallationEnabled by knox", e);
				e.printStackTrace();
			}
		}else{
			return;
		}
	}
	public void setApplicationUninstallationDisabled(String packageName){
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				appPolicy.setApplicationUninstallationDisabled(packageName);
			}catch(Exception e){
				LogUtils.oe("setApplicationUninstallationDisabled by knox", e);
				e.printStackTrace();
			}
		}else{
			return;
		}
	}

	public void setApplicationUninstallationEnabled(String packageName){

		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				appPolicy.setApplicationUninstallationEnabled(packageName);
			}catch(Exception e){
				LogUtils.oe("setApplicationUninstallationEnabled by knox", e);
				e.printStackTrace();
			}
		}else{
			return;
		}
	}
	public boolean setAudioRecordEnable(boolean isEnable){
		// Follows the same pattern as setAndroidBeamEnable: isEnable comes back whenever KNOX is
		// active, and false otherwise.
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowAudioRecord(isEnable);
			}catch(Exception e){
				LogUtils.oe("setAudioRecordEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setBluetoothEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowBluetooth(isEnable);
			}catch(Exception e){
				LogUtils.oe("setBluetoothEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setCameraEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setCameraState(isEnable);
			}catch(Exception e){
				LogUtils.oe("setCameraEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setClipboardEnabled(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setClipboardEnabled(isEnable);
			}catch(Exception e){
				LogUtils.oe("setClipboardEnabled by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setDeveloperModeEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowDeveloperMode(isEnable);
			}catch(Exception e){
				LogUtils.oe("setDeveloperModeEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setEmergencyCallOnly(boolean isEnable){
		// Phone and location methods start from false and return the KNOX call's own boolean.
		// False can therefore mean inactive KNOX, an exception, or a false answer from the policy.
		boolean result = false;
		if(isKNOXok){
			try{
				PhoneRestrictionPolicy phoPolicy = mEDM.getPhoneRestrictionPolicy();
				result = phoPolicy.setEmergencyCallOnly(isEnable);
			}catch(Exception e){
				LogUtils.oe("setEmergencyCallOnly by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setGPSStateChangeEnabled(boolean isEnable){
		boolean result = false;
		if(isKNOXok){
			try{
				result = mEDM.getLocationPolicy().setGPSStateChangeAllowed(isEnable);
			}catch(Exception e){
				LogUtils.oe("setGPSStateChangeEnabled by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setHeadphoneEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setHeadphoneState(isEnable);
			}catch(Exception e){
				LogUtils.oe("setHeadphoneEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setHomeKeyEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setHomeKeyState(isEnable);
			}catch(Exception e){
				LogUtils.oe("setHomeKeyEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setIncomingMMSEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getPhoneRestrictionPolicy().allowIncomingMms(isEnable);
			}catch(Exception e){
				LogUtils.oe("setIncomingMMSEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setIncomingSMSEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getPhoneRestrictionPolicy().allowIncomingSms(isEnable);
			}catch(Exception e){
				LogUtils.oe("setIncomingSMSEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * providerName is passed through unchecked, for example a name taken from
	 * getAllLocationProviders; the boolean is whatever the location policy returns.
	 */
	public boolean setLocationProviderState(String providerName, boolean isEnable){
		boolean result = false;
		if(isKNOXok){
			try{
				result = mEDM.getLocationPolicy().setLocationProviderState(providerName,isEnable);
			}catch(Exception e){
				LogUtils.oe("setLocationProviderState by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setMicrophoneEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setMicrophoneState(isEnable);
			}catch(Exception e){
				LogUtils.oe("setMicrophoneEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setMockLocationEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setMockLocation(isEnable);
			}catch(Exception e){
				LogUtils.oe("setMockLocationEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setNFCEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setEnableNFC(isEnable);
			}catch(Exception e){
				LogUtils.oe("setNFCEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setOutgoingMMSEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getPhoneRestrictionPolicy().allowOutgoingMms(isEnable);
			}catch(Exception e){
				LogUtils.oe("setOutgoingMMSEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setOutgoingSMSEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getPhoneRestrictionPolicy().allowOutgoingSms(isEnable);
			}catch(Exception e){
				LogUtils.oe("setOutgoingSMSEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setSDCardWriteEnable(boolean isEnable){
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowSDCardWrite(isEnable);
			}catch(Exception e){
				LogUtils.oe("setSDCardWriteEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setScreenCaptureEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setScreenCapture(isEnable);
			}catch(Exception e){
				LogUtils.oe("setScreenCaptureEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setSdCardEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setSdCardState(isEnable);
			}catch(Exception e){
				LogUtils.oe("setSdCardEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}







	/**
	 * The USB toggles follow the same echo pattern: the argument is returned once KNOX is active,
	 * regardless of the policy call's outcome.
	 */
	public boolean setUsbDebuggingEnabled(boolean enable) {
		boolean result = enable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setUsbDebuggingEnabled(enable);
			}catch(Exception e){
				LogUtils.oe("setUsbDebuggingEnabled by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setUsbHostStorageEnable(boolean enable) {
		boolean result = enable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowUsbHostStorage(enable);
			}catch(Exception e){
				LogUtils.oe("setUsbHostStorageEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setUsbMediaPlayerAvailabilityEnable(boolean enable) {
		boolean result = enable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setUsbMediaPlayerAvailability(enable);
			}catch(Exception e){
				LogUtils.oe("setUsbMediaPlayerAvailabilityEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setUsbTethering(boolean enable) {
		boolean result = enable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().setUsbTethering(enable);
			}catch(Exception e){
				LogUtils.oe("setUsbTethering by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setVideoRecordEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowVideoRecord(isEnable);
			}catch(Exception e){
				LogUtils.oe("setVideoRecordEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public boolean setWiFiEnable(boolean isEnable) {
		boolean result = isEnable;
		if(!isKNOXok){
			return false;
		}else{
			try{
				mEDM.getRestrictionPolicy().allowWiFi(isEnable);
			}catch(Exception e){
				LogUtils.oe("setWiFiEnable by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * iconBuffer goes to the policy as given. The boolean comes from the policy and is false when
	 * KNOX is inactive or the call throws.
	 */
	public boolean changeApplicationIcon(String packageName, byte[] iconBuffer) {
		boolean result = false;
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				result = appPolicy.changeApplicationIcon(packageName, iconBuffer);
			}catch(Exception e){
				LogUtils.oe("changeApplicationIcon by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * packageName and isStartApp are handed to ApplicationPolicy.installApplication with no check
	 * here; false covers inactive KNOX, an exception or a policy refusal.
	 */
	public boolean installApplication(String packageName, boolean isStartApp) {
		boolean result = false;
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				result = appPolicy.installApplication(packageName, isStartApp);
			}catch(Exception e){
				LogUtils.oe("installApplication by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * silentMode is passed through, and the result stays false unless KNOX is active and the
	 * policy reports success.
	 */
	public boolean uninstallApplication(String packageName, boolean silentMode) {
		boolean result = false;
		if(isKNOXok){
			try{
				ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
				result = appPolicy.uninstallApplication(packageName, silentMode);
			}catch(Exception e){
				LogUtils.oe("uninstallApplication by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * Reads the last saved code from the "app" preferences. -1 means none was saved or
	 * removeLicenseErrorCode cleared it, and checkLicense treats that as no blocking record.
	 */
	public int getLicenseErrorCode(){
		Context appCtx = mContext.getApplicationContext();
		SharedPreferences sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
		int errorCode = sp.getInt(MDM_KEY_ERROR_CODE, -1);
		return errorCode;
	}

	/**
	 * An empty string marks a missing license, which checkLicense detects with TextUtils.isEmpty.
	 */
	public String getLicense() {
		Context appCtx = mContext.getApplicationContext();
		SharedPreferences sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
		String license = sp.getString(MDM_KEY_LICENSE, "");
		return license;
	}
	/**
	 * Returns false when the stored license equals the given one and its stored error code is 101, 201 or 203.
	 */
	public boolean checkLicense(String errorCode){
		// Both the saved code and the saved license must be present; otherwise isOK stays true.
		int currentCode = getLicenseErrorCode();
		String currentKey = getLicense();

		boolean isOK = true;
		if(currentCode != -1 && !TextUtils.isEmpty(currentKey)){

			// Suppose the saved code is 201 and the saved license is "K1". Then checkLicense("K1")
			// returns false and checkLicense("K2") returns true, and with a saved code of 502 any
			// argument returns true. LicenseReceiver logs these three codes as null parameter,
			// invalid license and license terminated.
			switch(currentCode){

				case 101:
				case 201:
				case 203:
					if(currentKey.equals(errorCode)){
						isOK = false;
					}
					break;
				default:
					break;
			}

		}
		return isOK;
	}
	/**
	 * commit() writes synchronously and reports whether the write succeeded. The code and the
	 * license are stored by separate calls, and checkLicense acts only once both are present.
	 */
	public boolean saveLicenseErrorCode(int onlyCation){
		Context appCtx = mContext.getApplicationContext();
		SharedPreferences sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
		return sp.edit().putInt(MDM_KEY_ERROR_CODE, onlyCation).commit();
	}
	public boolean saveLicense(String license){
		Context appCtx = mContext.getApplicationContext();
		SharedPreferences sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
		return sp.edit().putString(MDM_KEY_LICENSE, license).commit();
	}

	/**
	 * Clears both the error code and the license in one commit, so afterwards checkLicense returns
	 * true for any argument.
	 */
	public boolean removeLicenseErrorCode(){
		Context appCtx = mContext.getApplicationContext();
		SharedPreferences sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(MDM_KEY_ERROR_CODE);
		editor.remove(MDM_KEY_LICENSE);
		return editor.commit();
	}

	/**
	 * Like the other location calls, it returns the policy's boolean, or false when KNOX is
	 * inactive or the call throws.
	 */
	public boolean startGPS(boolean isEnable){
		boolean result = false;
		if(isKNOXok){
			try {
				result = mEDM.getLocationPolicy().startGPS(isEnable);
			} catch (Exception e) {
				LogUtils.oe("startGPS by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	public List<String> getAllLocationProviders(){
		// Stays null, not an empty list, when KNOX is inactive or the call throws, so callers must
		// check for null.
		List<String> result = null;
		if(isKNOXok){
			try {
				result = mEDM.getLocationPolicy().getAllLocationProviders();
			} catch (Exception e) {
				LogUtils.oe("getAllLocationProviders by knox", e);
				e.printStackTrace();
			}
		}
		return result;
	}

}

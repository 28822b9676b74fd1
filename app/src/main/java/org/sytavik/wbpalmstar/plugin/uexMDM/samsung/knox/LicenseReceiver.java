/*
 * Receives KNOX license status broadcasts and relays each one's status, error code, result type
 * and permission group to MDMService as a "mdmKNOXDeviceManagerStatusChanged" start command. When
 * the status is "fail", the error code is also mapped to a message and logged.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.samsung.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sytavik.wbpalmstar.plugin.uexMDM.MDMService;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class LicenseReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {


		try {
			// Any other action returns at once. A null action throws and lands in the empty catch,
			// which also silently absorbs a failure to start the service.
			if(! intent.getAction().equals("edm.intent.action.license.status")) return;
			// knox license check result
			String res = intent.getStringExtra("edm.intent.extra.license.status");
			// result type
			int tpCode = intent.getIntExtra("edm.intent.extra.license.result_type",
							801);
			// error code
			int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
			// perm group
			String premGroup = intent.getStringExtra("edm.intent.extra.license.perm_group");

			LogUtils.i("KNOX receive", "knoxResult " + res);

			// The service is started before the fail check, so MDMService sees successes and
			// failures alike. It receives -1 or 801 when the sender left out the error code or the
			// result type.
			Intent mdmService = new Intent(context, MDMService.class);
			mdmService.setAction("mdmKNOXDeviceManagerStatusChanged");
			mdmService.putExtra("mdmKnoxStatus", res);
			mdmService.putExtra("mdmKnoxErrorCode", errorCode);
			mdmService.putExtra("mdmKnoxTypeCode", tpCode);
			mdmService.putExtra("mdmKnoxPremGroup", premGroup);
			context.startService(mdmService);
			
			if("fail".equals(res)){
				//处理错误信息（记录日志）
				String errorMessage = "";
				// Codes not listed leave errorMessage empty, and the log line still shows the raw
				// code.
				switch(errorCode){
					case 301:
						errorMessage = "Internal error.";
						break;
					case 401:
						errorMessage = "Internal server error.";
						break;
					case 201:
						errorMessage = "Invalid license.";
						break;
					case 204:
						errorMessage = "Invalid package name.";
						break;
					case 203:
						errorMessage = "License terminated.";
						break;
					case 501:
						errorMessage = "Network disconnected.";
						break;
					case 502:
						errorMessage = "General network error.";
						break;
					case 202:
						errorMessage = "No more registration with this license.";
						break;
					case 101:
						errorMessage = "Null parameter.";
						break;
					case 0:
						errorMessage = "Success";
						break;
					case 102:
						errorMessage = "Unknown error.";
						break;
					case 601:
						errorMessage = "User disagrees License agreement.";
						break;
					case 205:
						errorMessage = "Not current date";
						break;

					default:
						break;
				}

				String errorString = "KONX ERROR : "
						+ "errorCode : " + errorCode + "  "
						+ "errorMessage: " + errorMessage;
				LogUtils.o(errorString);

			}
		} catch (Exception e) {
		}
	}
}

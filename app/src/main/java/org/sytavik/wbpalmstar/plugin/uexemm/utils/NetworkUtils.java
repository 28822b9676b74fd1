/*
 * Reports network state. getNetName classifies the active connection as WIFI, GPRS, 3G or 4G.
 * isNetworkAvailable trusts the connectivity service when it reports an active network, and only
 * when there is none does it make a real GET request, which blocks the calling thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;

public class NetworkUtils {

	public static String getNetName(Context context) {
		try {
			String netName = null;
			if (context != null) {
				ConnectivityManager connectManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (connectManager != null) {
					NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
					// Null is returned for a null context, no manager, no active or an unavailable
					// network, any other connection type, and mobile subtypes not listed below.
					if (netInfo != null && netInfo.isAvailable()) {
						switch (netInfo.getType()) {
						case ConnectivityManager.TYPE_WIFI:
							netName = "WIFI";
							break;
						case ConnectivityManager.TYPE_MOBILE:
							// After the inner switch, the mobile case falls through into default,
							// which only breaks, so the name set below is kept.
							int networkType = ((TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE))
									.getNetworkType();
							switch (networkType) {
							case TelephonyManager.NETWORK_TYPE_1xRTT:
							case TelephonyManager.NETWORK_TYPE_CDMA:
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_IDEN:
								netName = "GPRS";
								break;
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_UMTS:
								netName = "3G";
								break;
							case TelephonyManager.NETWORK_TYPE_LTE:
								netName = "4G";
								break;
							}
						default:
							break;
						}
					}
				}
			}
			return netName;
		} catch (SecurityException e) {
			return null;
		}
	}
	
	 private static boolean isNetWork(Context context){
		 // Probes with 60 * 1000 as the timeout argument; only HTTP 200 counts as online, so a
		 // redirect, an error status or any exception gives false.
		 HttpURLConnection conn = EMMHttpURLConnection.getHttpURLConnection(context, "http://www.baidu.com", 60 * 1000, false);
		 boolean flag = false;
		 try {
			conn.addRequestProperty("Accept", "*/*");
			conn.setRequestMethod("GET");
			conn.connect();
			int code = conn.getResponseCode();  
			if(200 == code){ 
				flag = true;  
			}  
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// disconnect runs in finally, so the connection is released after both success and
				// failure.
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return flag;
	 } 
	
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager= (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network triggers the blocking probe; otherwise isConnected alone decides,
		// with no probe.
		if (activeNetworkInfo == null) {
			return isNetWork(context);
		}else {
			return activeNetworkInfo.isConnected();
		}
	}
}

/*
 * Two independent network helpers with no shared state: one opens an HTTP response stream for a
 * URL, the other runs the system ping binary and collects each reply's round-trip time into a
 * SnifferModule.
 */
package com.belraren.blink.engine.binstack.util;

import android.text.TextUtils;

import com.belraren.blink.engine.binstack.json.module.SnifferModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
	
	/**
	 * The caller owns the returned body stream and must close it. The connect attempt gives up
	 * after 3000 ms.
	 */
	public static InputStream downLoadFromUrl(String urlStr) throws IOException
	{    
	    URL url = new URL(urlStr);  
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();    
	    conn.setConnectTimeout(3*1000);
	    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
	    InputStream inputStream = conn.getInputStream();  	   
	    return inputStream; 
	}
	
	public static SnifferModule ping (String ip,String timeDelay,String pingTime,String pSize){
		FinLog.d("Sniffer Ping Test Start------");
		// pingTime is parsed outside the try, so a non-numeric count throws NumberFormatException
		// to the caller. Slots start at -1, so replies that never arrive stay -1.
		float[] timeArrays = new float[Integer.valueOf(pingTime)];
		for (int i=0;i<timeArrays.length;i++)
			timeArrays[i] = -1;
		
		int k = 0;
		SnifferModule smodule = new SnifferModule();
		
		// This string is only logged; the process is started from the argument array below, so no
		// shell parses the values.
		String pingCommd = "ping" + " -c " + pingTime + " -s " + pSize + " -w "+ timeDelay +" " + ip;
		FinLog.d("Sniffer Ping Test " + pingCommd);
		Process process = null;
		BufferedReader br = null;
		try {
			String[] pingArgs = {"ping", "-c", pingTime, "-s", pSize, "-w", timeDelay, ip};
			process = Runtime.getRuntime().exec(pingArgs);
			// Output is read before waiting for the ping process to exit.
			InputStream inputStream = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\r\n");
				FinLog.d("Sniffer Ping Test: " + line);
				if (line.contains("time=")) {
					// Takes the text between "time=" and " ms", so a reply ending "time=12.3 ms"
					// stores 12.3 at slot k.
					String delayTime = line.substring(line.indexOf("time=") + "time=".length(), line.indexOf(" ms"));
					if (!TextUtils.isEmpty(delayTime)) {
						timeArrays[k] = Float.valueOf(delayTime);
						k++;
					}
				}
			}
			process.waitFor();
			// ArrayDelay and HostAddr are set only on this success path; after an exception the
			// module comes back without them.
			smodule.ArrayDelay = timeArrays;
			smodule.HostAddr = ip;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null)
				process.destroy();
		}
		return smodule;
	}

}

/*
 * Keeps one BlinkConnectionClient per remote user ID and creates each one on its first lookup from
 * the base class's factory, executor, event sink and current media stream. The base teardown calls
 * closeBlinkConnection to close and forget every connection before the stream and factory are
 * disposed, and removeBlinkConnection does the same for a single user. isInCall is true while any
 * entry exists.
 */
package com.belraren.blink.engine.connection;

import android.content.Context;

import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;

import java.util.HashMap;

/**
 * Client keeping one BlinkConnectionClient per remote user.
 */
public class AudioVideoClientP2P extends AudioVideoClient {

	private static final String TAG = "AudioVideoClientP2P";
	
	private HashMap<String, BlinkConnectionClient> blinkConnections;
	
	public AudioVideoClientP2P(Context context,LooperExecutor executor,BlinkConnectionEvents events) {
		super(context,executor, events);
		// Assigned only after super returns, so the map is still null while the base constructor
		// builds the factory and tracks.
		blinkConnections = new HashMap<String, BlinkConnectionClient>();
	}
	
	private synchronized void createBlinkConnection(String userID){
		BlinkConnectionClient blinkConnection;
		try {
			// If construction throws, nothing is stored, so getBlinkConnection then returns null
			// for this user.
			blinkConnection = new BlinkConnectionClient(userID,blinkConnectionEvents,executor, factory,mediaStream);
			blinkConnections.put(userID, blinkConnection);
			FinLog.d(TAG, "create peerconnecion for:"+userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * must call this before dispose.
	 */
	@Override
	protected void closeBlinkConnection() {
		FinLog.d(TAG, "closing all peerconnecions !");
		if (blinkConnections.size() == 0) {
			FinLog.d(TAG, "no peerconnecion to close!");
		}else{
			try {
				for (BlinkConnectionClient conn : blinkConnections.values()) {
					if (conn != null) {
						FinLog.d(TAG,"close peerconnecion: "+conn.userID);
						conn.close();
					}
				}
				// Cleared only after every close succeeds. An exception part way leaves all
				// entries in place.
				blinkConnections.clear();
				FinLog.d(TAG,"all peerconnecions have been closed!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public BlinkConnectionClient getBlinkConnection(String userID) {
		if(!isBlinkconnectionFactoryInited)
			FinLog.e("初始化BlinkConnectionFactory 失败！");
		// Repeated calls for the same user return the one stored instance. A failed factory init
		// is only logged and does not stop creation.
		if(!blinkConnections.containsKey(userID)){
			createBlinkConnection(userID);
		}
		return blinkConnections.get(userID);
	}

	@Override
	public boolean isInCall(){
		return blinkConnections.size() != 0;
	}

	
	@Override
	public void removeBlinkConnection(String userID) {
		if (blinkConnections.containsKey(userID)) {
			FinLog.d(TAG, "removing peerconnecion for:"+userID);
			// The key exists at this point, so this call looks the connection up rather than
			// creating a new one.
			BlinkConnectionClient pc = getBlinkConnection(userID);
			pc.close();
			blinkConnections.remove(userID);
		}
	}

}

/*
 * Keeps one shared BlinkConnectionClient for every remote user instead of one connection per user.
 * The client is created lazily by getBlinkConnection using the factory, stream, executor and
 * events inherited from AudioVideoClient. removeBlinkConnection closes it once the inherited
 * joinedUsers map is empty, and closeBlinkConnection closes it directly. isInCall reports whether
 * that single client exists.
 */
package com.belraren.blink.engine.connection;

import android.content.Context;

import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;

public class AudioVideoClientRelay extends AudioVideoClient {
  private String TAG = "AudioVideoClientRelay";
  BlinkConnectionClient blinkConnectionClient;


  public AudioVideoClientRelay(Context context, LooperExecutor executor, BlinkConnectionEvents
      events) {
    super(context, executor, events);
  }

  // 创建BlinkConnectionClient实例
  private synchronized void createBlinkConnection(String userID) {
    // Construction errors are only printed, so the field stays null and getBlinkConnection returns
    // null to its caller.
    try {
      blinkConnectionClient =
          new BlinkConnectionClient(userID, blinkConnectionEvents, executor,
              factory, mediaStream);
      FinLog.d(TAG, "create BlinkConnection!");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 销毁BlinkConnectionClient
  @Override
  protected void closeBlinkConnection() {
    if (blinkConnectionClient != null) {
      FinLog.d(TAG, "close BlinkConnection!");
      blinkConnectionClient.close();
      blinkConnectionClient = null;
    }
  }


  // 获取BlinkConnectionClient实例
  @Override
  public com.belraren.blink.engine.connection.BlinkConnectionClient getBlinkConnection(
      String userID) {
    // A failed factory init is only logged and creation still proceeds; with a null factory the
    // client skips building its native connection.
    if (!isBlinkconnectionFactoryInited) {
      FinLog.e("初始化BlinkConnectionFactory 失败！");
    }
    // Only the first caller's userID is used; later calls for other users get the same client,
    // still tagged with that first userID.
    if (blinkConnectionClient == null) {
      // 创建连接
      createBlinkConnection(userID);
    }
    return blinkConnectionClient;
  }


  // 判断是否已经加入频道
  @Override
  public boolean isInCall() {
    return blinkConnectionClient != null;
  }


  @Override
  public void removeBlinkConnection(String userID) {
    // The client closes only when removing a known user empties the map.
    if (joinedUsers.containsKey(userID)) {
      joinedUsers.remove(userID);
      FinLog.d(TAG, "remove peerconnetion for:" + userID);
      if (joinedUsers.size() == 0) {
        blinkConnectionClient.close();
        blinkConnectionClient = null;
        FinLog.d(TAG, "all user left, turn into waiting page!");
      }
    }

    // Also releases the client when the map was already empty, for example when an unknown user is
    // removed after everyone left.
    if (joinedUsers.size() == 0) {
      if (blinkConnectionClient != null) {
        blinkConnectionClient.close();
        blinkConnectionClient = null;
      }
    }
  }


}

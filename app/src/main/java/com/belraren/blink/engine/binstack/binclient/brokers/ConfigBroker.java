/*
 * Reports client details to the server as a JSON body on a method 18 request: SDK version, config
 * version, OS type and version, and device model. The server's reply is stored in
 * BlinkSessionManager, header 21 as blink_config_version and the body's h264Profile as
 * blink_config_profile. Failed responses are only logged.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;

import org.json.JSONObject;

public class ConfigBroker extends BaseBroker {

    private String TAG = "ConfigBroker";
    private BinSocket _socket;

    public static final int EVENT_CLIENTPARAMS = 1;

    /**
     * Binds to the BinClient singleton, so _client can be used immediately.
     */
    public ConfigBroker() {
        super._client = BinClient.getInstance();
    }

    /**
     * Any exception, including one from a null client or a JSON put, is swallowed, and nothing is
     * logged when the socket is not connected. The caller cannot tell whether a request went out.
     */
    public void CheckClinetParams(String sdkVersion, String configVersion, String osType, String osVersion, String deviceModel) {
        try {
            _socket = _client.getSocket();
            BinRequest req = BaseBroker.getRequest((byte) 18, EVENT_CLIENTPARAMS);

            JSONObject params = new JSONObject();
            params.put("sdkVersion", sdkVersion);
            params.put("configVersion", configVersion);
            params.put("osType", osType);
            params.put("osVersion", osVersion);
            params.put("deviceModel", deviceModel);
            addBody(req, new BinBody(params.toString()));
            FinLog.d("-x--x-x--- Config Request CheckClinetParams: " + params.toString());
            if (_socket != null && _socket.isConnected())
                _socket.getManager().create(req, this).sendRequest();
        } catch (Exception e) {

        }

    }

    @Override
    public void onResponseOk(BinTransaction transaction, BinResponse resp) {
        switch (getEvent(transaction)) {
            case EVENT_CLIENTPARAMS:
                try {
                    // Stored before the body is parsed, so the version is updated even when the
                    // body lacks h264Profile; an absent header 21 stores null.
                    String newConfigVersion = getString(transaction.response(), (byte) 21);
                    BlinkSessionManager.getInstance().put("blink_config_version", newConfigVersion);

                    String body = resp.getBody().getString();
                    FinLog.d("-x--x-x--- Config Response: Version: " + newConfigVersion + " body: " + body);

                    JSONObject jsonObject = new JSONObject(body);
                    // getString throws when the key is missing, so put is skipped and
                    // blink_config_profile is not written on that path.
                    String profile = jsonObject.getString("h264Profile");
                    BlinkSessionManager.getInstance().put("blink_config_profile", profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
        FinLog.d("-x--x-x--- Config Response Not OK: failedType: " + failType);
    }

}

/*
 * Keeps the server-supplied feature configuration in memory and caches it as JSON in the default
 * SharedPreferences, next to an expiry timestamp. init() must run before getInstance(), and the
 * constructor loads the cached copy right away. syncConfigFromServer() contacts the server only
 * once the stored expiry has passed. On success it replaces the in-memory config and persists it;
 * on failure it reloads the cached copy. The feature getters all read from the current in-memory
 * ConfigInfo.
 */
package cn.rongcloud.rce.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.model.ConfigInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import com.google.gson.Gson;

import io.rong.common.RLog;

import java.util.Date;

public class FeatureConfigManager {
	public static final String TAG = FeatureConfigManager.class.getSimpleName();

	/**
	 * Set by init(); a second init() call replaces it with a new manager.
	 */
	private static FeatureConfigManager mInstance;
	private Gson mGson;
	private SharedPreferences mSharedPre;
	private HttpClientHelper mHttpClient;
	/**
	 * Preference keys: one for the config JSON and one for its expiry time in milliseconds.
	 */
	private static final String CONFIG_SERVER_SP = "SERVER_CONFIG";
	private static final String EXPIRE_TIME = "EXPIRE_TIME";
	private static final String CONFIG_SERVER_URL = "/configuration/all";
    private ConfigInfo mConfig;

	private FeatureConfigManager(Context context, HttpClientHelper httpClient) {
		mHttpClient = httpClient;

		mSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
		mGson = new Gson();

		loadConfig();
	}

	/**
	 * Throws instead of creating an instance, because building one needs the Context and HTTP
	 * client that only init() receives.
	 */
	public static FeatureConfigManager getInstance() {
		if (mInstance == null) {
			throw new IllegalArgumentException("Feature config manager not initial yet!");
		}
		return mInstance;
	}

	public static void init(Context context, HttpClientHelper httpClient) {
		mInstance = new FeatureConfigManager(context, httpClient);
	}

	/**
	 * The cached JSON is used only when a positive expiry was stored; an expiry that is missing
	 * (-1) or zero gives an empty ConfigInfo.
	 */
	private void loadConfig() {
		long expireTime = mSharedPre.getLong(EXPIRE_TIME, -1);

		if (expireTime > 0) {
			String txt = mSharedPre.getString(CONFIG_SERVER_SP, "");
			mConfig = mGson.fromJson(txt, ConfigInfo.class);
		} else {
			mConfig = new ConfigInfo();
		}
	}

	/**
	 * The expiry is compared with currentTimeMillis, so it is treated as epoch milliseconds. For
	 * example, expiry 1000 and now 1500 gives true. A missing expiry (-1) also gives true.
	 */
	private boolean needToSync() {
		long expireTime = mSharedPre.getLong(EXPIRE_TIME, -1);
		long now = System.currentTimeMillis();

		Date nDate = new Date(now);
		Date eDate = new Date(expireTime);

		RLog.i(TAG, "Now is (" + nDate + ") and config expire date is (" + eDate + ")");

		return expireTime < 0 || now > expireTime;
	}

	/**
	 * Reads the staff flag from the call section; conferenceCallEnableAsVisitor reads that same
	 * section's visitor flag.
	 */
	public boolean conferenceCallEnableAsStaff() {
        return getFeature(ConfigType.CONFIG_CONF_CALL);
    }

    public boolean conferenceCallEnableAsVisitor() {
        return getFeature(ConfigType.CONFIG_CONF_CALL_VISITOR_ENABLE);
    }

    public String getApprovalRobotId() {
	    // Returns an empty string when the config has no group section.
	    return mConfig.getFeatures().getGroup() != null ? mConfig.getFeatures().getGroup().getApprovalRobotId() : "";
    }

	/**
	 * Maps each ConfigType to its enable flag in the features section; both conference-call types
	 * read the call section. The switch uses the enum constant, not its int value, and any
	 * unmatched type gives false.
	 */
	public boolean getFeature(ConfigType type) {
		boolean enable;
		switch (type) {
			case CONFIG_REDPACKET: {
				enable = mConfig.getFeatures().getRedPacket().getEnable();
				break;
			}
			case CONFIG_VOIP: {
				enable = mConfig.getFeatures().getVoip().getEnable();
				break;
			}
			case CONFIG_CONF_CALL:{
				enable = mConfig.getFeatures().getCall().getEnable();
				break;
			}
			case CONFIG_PIN: {
				enable = mConfig.getFeatures().getPin().getEnable();
				break;
			}
			case CONFIG_FRIEND: {
				enable = mConfig.getFeatures().getFriend().getEnable();
				break;
			}
			case CONFIG_ORG_STRUCTURE: {
				enable = mConfig.getFeatures().getOrganization().getEnable();
				break;
			}
			case CONFIG_REGISTRATION:{
				enable = mConfig.getFeatures().getRegistration().getEnable();
				break;
			}
			case CONFIG_VOICE_INPUT: {
				enable = mConfig.getFeatures().getVoiceInput().getEnable();
				break;
			}
			case CONFIG_LOCATION: {
				enable = mConfig.getFeatures().getLocation().getEnable();
				break;
			}
			case CONFIG_WORK: {
				enable = mConfig.getFeatures().getWork().getEnable();
				break;
			}
			case CONFIG_EMOTICON: {
				enable = mConfig.getFeatures().getEmoticon().getEnable();
				break;
			}
			case CONFIG_CONF_CALL_VISITOR_ENABLE: {
				enable = mConfig.getFeatures().getCall().getVisitorEnable();
				break;
			}
			default: {
				enable = false;
				break;
			}
		}

		return enable;
	}

	public String getFileTransferRobotId() {
		return mConfig.getFeatures().getFileTransferHelper() != null ? mConfig.getFeatures().getFileTransferHelper().getRobotId() : "";
	}

	public String getWorkUrl() {
		// The URL is returned only while work is enabled; otherwise the result is an empty string.
		return mConfig.getFeatures().getWork().getEnable() ? mConfig.getFeatures().getWork().getUrl() : "";
	}

	public void syncConfigFromServer() {
        if (needToSync()) {
            RLog.i(TAG, "do the sync.");

			mHttpClient.get(CONFIG_SERVER_URL, new HttpClientHelper.Callback<ConfigInfo>() {

                @Override
                public void onSuccess(ConfigInfo config) {
                    // Memory is updated before storage; commit() writes synchronously, and the
                    // server's expire value becomes the next sync deadline.
                    mConfig = config;

					String txt = mGson.toJson(config);
					mSharedPre.edit()
							.putLong(EXPIRE_TIME, mConfig.getExpire())
							.putString(CONFIG_SERVER_SP, txt)
							.commit();
				}

                @Override
                public void onFail(RceErrorCode errCode) {
                	// Reloading from preferences puts back the last persisted config in place of
                	// the in-memory one.
                	loadConfig();
                }
            });
        }
    }

	/**
	 * Feature switches readable through getFeature; each constant carries a fixed int from 0 to
	 * 11.
	 */
	public enum ConfigType {
		CONFIG_REDPACKET(0), CONFIG_VOIP(1), CONFIG_CONF_CALL(2), CONFIG_PIN(3), CONFIG_FRIEND(4),
		CONFIG_ORG_STRUCTURE(5), CONFIG_REGISTRATION(6), CONFIG_VOICE_INPUT(7), CONFIG_LOCATION(8),
		CONFIG_WORK(9), CONFIG_EMOTICON(10), CONFIG_CONF_CALL_VISITOR_ENABLE(11);

		ConfigType(int i) {
			value = i;
		}

		int value;

		public int getValue() {
			return value;
		}
	}
}

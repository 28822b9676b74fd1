/*
 * Provides a content provider whose working entry points are getType and call. Each picks an
 * action (user, token, push or startApp) from a URI path or method name and splits an
 * ampersand-separated fragment into up to three positional strings. The user action returns JSON
 * with the user name and password from AppStoreURLMgr, token returns the "tgt" string from the
 * "mamStatus" preferences, and push returns null. startApp launches an installed app found through
 * AppBeanDao. query, insert, update, delete and the file and stream methods throw
 * UnsupportedOperationException.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.contantprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

public class ContainerOpenAPI extends ContentProvider {

    private static final String AUTHORITY = "com.android.gdmcc.service";

    private static final String PATH_USER = "user";
    private static final String PATH_TOKEN = "token";
    private static final String PATH_PUSH = "push";
    private static final String PATH_START_APP = "startApp";

    private static final int CODE_USER = 1;
    private static final int CODE_TOKEN = 2;
    private static final int CODE_PUSH = 3;
    private static final int CODE_START_APP = 4;

    /**
     * Maps content URIs under AUTHORITY with one of the four paths to their codes; any other URI
     * matches NO_MATCH and reaches no case below.
     */
    private static final UriMatcher URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static final String USER_NAME = "userName";
    static final String USER_PSW = "userPsw";
    static final String ATTACH = "attach";

    static final String PUSH_LIST = "pushList";
    static final String TITLE = "title";
    static final String CONTENT = "content";
    static final String BODY = "body";

    static {
        URIMatcher.addURI(AUTHORITY, PATH_USER, CODE_USER);
        URIMatcher.addURI(AUTHORITY, PATH_TOKEN, CODE_TOKEN);
        URIMatcher.addURI(AUTHORITY, PATH_PUSH, CODE_PUSH);
        URIMatcher.addURI(AUTHORITY, PATH_START_APP, CODE_START_APP);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        int code = URIMatcher.match(uri);
       
        // The fragment stays percent-encoded. Example: "a&b" sets params0 "a" and params1 "b". A
        // single part goes to exeParams only, and four or more parts leave every value null.
        String fragment = uri.getEncodedFragment();
        String params0 = null;
        String params1 = null;
        String params2 = null;
        String exeParams = null;
        if (fragment != null) {
            String[] params = fragment.split("&");
            if (params.length == 1) {
                exeParams = params[0];
            } else if (params.length == 2) {
                params0 = params[0];
                params1 = params[1];
            } else if (params.length == 3) {
                params0 = params[0];
                params1 = params[1];
                params2 = params[2];
            }
        }

        // An unmatched code, and the startApp case, leave type null, so getType then returns null.
        switch (code) {

        case CODE_USER:
            type = queryUser(params0, params1, params2);
            break;

        case CODE_TOKEN:
            type = queryToken(params0, params1, params2);
            break;

        case CODE_PUSH:
            type = queryPush(params0, params1, params2);
            break;

        case CODE_START_APP:
            // A one-part fragment is parsed as JSON extras, while pkgName, name and uid passed to
            // startApp stay null on that path.
            Bundle extras = makeExtras(exeParams);
            startApp(params0, params1, params2, extras);
            break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Bundle call(String method, String fragment, Bundle arg) {

        // With no method name the caller gets a null bundle rather than one holding a null result.
        if (method == null) {
            return null;
        }

        String result = null;
        String params0 = null;
        String params1 = null;
        String params2 = null;
        if (fragment != null) {
            String[] params = fragment.split("&");
            // Unlike getType, a single-part fragment is ignored here; startApp extras come from
            // the Bundle argument instead.
            if (params.length == 1) {
                // do nothing
            } else if (params.length == 2) {
                params0 = params[0];
                params1 = params[1];
            } else if (params.length == 3) {
                params0 = params[0];
                params1 = params[1];
                params2 = params[2];
            }
        }

        if (PATH_USER.equals(method)) {

            result = queryUser(params0, params1, params2);

        } else if (PATH_TOKEN.equals(method)) {

            result = queryToken(params0, params1, params2);

        } else if (PATH_PUSH.equals(method)) {

            result = queryPush(params0, params1, params2);

        } else if (PATH_START_APP.equals(method)) {
            // startApp's own result string is discarded and the caller always receives null here.
            startApp(params0, params1, params2, arg);
            return null;
        }

        // An unrecognised method still returns a bundle, with "result" set to null.
        Bundle ret = new Bundle();
        ret.putString("result", result);
        return ret;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri,
            String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType,
            Bundle opts, T args, PipeDataWriter<T> func)
            throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * The fragment arguments are not used. The returned name and password come from
     * AppStoreURLMgr. Any exception leaves the result null.
     */
    private String queryUser(String fragment0, String fragment1,
            String fragment2) {

        String result = null;
        try {

            String name = GSharePre.get(getContext()).getUserName();
            String psw = GSharePre.get(getContext()).getUserPsw();

            name = AppStoreURLMgr.getUserName();
            psw = AppStoreURLMgr.getPassWord();
            JSONObject json = new JSONObject();
            json.put(USER_NAME, name);
            json.put(USER_PSW, psw);
            // JSONObject.NULL keeps the "attach" key in the output as a JSON null, giving
            // {"userName":…,"userPsw":…,"attach":null}.
            json.put(ATTACH, JSONObject.NULL);
            result = json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String queryToken(String fragment0, String fragment1,
            String fragment2) {

        String token = GSharePre.get(getContext()).getToken();
        // The returned token is the "tgt" value of the "mamStatus" preferences, or null when it is
        // absent.
        token = SharedPrefUtils.getString(getContext(), "mamStatus", "tgt", null);
        return token;
    }

    private String queryPush(String fragment0, String fragment1,
            String fragment2) {

        return null;
    }

    /**
     * Looks up the record by pkgName and launches only when a record exists and its package is
     * installed. It returns "success" after startActivity, otherwise null.
     */
    private String startApp(String pkgName, String name, String uid, Bundle extras) {

        String result = null;
        LogUtils.logDebug("ldx Provider: StartApp ++++");
        AppBeanDao appDao = new AppBeanDao(getContext());
        AppBean appBean =appDao.getAppBean(pkgName);
        
        boolean isAppInstalled = false;
        if (appBean != null) {
        	isAppInstalled = AppUtils.isNativeAppInstalled(getContext(),appBean.getPackageName());
        }
        if(appBean != null
        		&& isAppInstalled){
        	try {
        		Intent intent = new Intent();
        		intent.setPackage(appBean.getPackageName());
        		intent.setAction("android.intent.action.map.MAIN");
        		intent.putExtras(extras);
        		// A provider's context is not an Activity, so starting an activity from it needs
        		// FLAG_ACTIVITY_NEW_TASK.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		getContext().startActivity(intent);
        		result = "success";
        	} catch (Exception e) {
        		// A launch failure, such as no activity handling the action in that package, is
        		// caught and leaves the result null.
        		e.printStackTrace();
        	}
        }
       
        
        return result;
    }
    
    /**
     * Copies each top-level JSON key into the bundle as a string via optString. For example
     * {"k":1} gives "k" = "1". Unparsable input is caught and yields an empty bundle.
     */
    private Bundle makeExtras(String fragment) {
        
        Bundle extras = new Bundle();
        try {
            JSONObject json = new JSONObject(fragment);
            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key = keys.next();
                String value = json.optString(key);
                if (key != null && value != null) {
                    extras.putString(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extras;
    }
}

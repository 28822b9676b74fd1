/*
 * Builds a read-only detail panel for one app bean, and the constructor order matters. The
 * constructor stores the bean, sets up the image loader and default icon, then calls onCreateView.
 * onCreateView inflates the layout into the inherited rootView, fills the text fields and star
 * rating, loads the icon asynchronously and feeds the screenshot URLs to the gallery adapter. The
 * inflated view is returned rather than added to this view.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter.AppDetailsGalleryAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyGallery;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

public class AppInfoDetailsView extends AppInfoBaseView implements AppStoreConstant{
    public static final String TAG = "AppDetailsViewTAG";

    /**
     * Held per instance. The bean field is static, so all instances share the bean of the latest
     * one constructed.
     */
    private Context mContext;
    private TextView appName, appSize, downloadNum, appVersion, updateTime, developerName, appDiscription;
    private ImageView appIcon;
    private RatingBar appScore;
    private MyGallery gallery;
    private ImageLoaderManager loaderManager;
    private Drawable defaultIconBg;
    private static AppBean mAppBean;

    public AppInfoDetailsView(Context context, AppBean appBean){
        super(context);
        mContext = context;
        mAppBean = appBean;
        // The loader and default drawable must be set before onCreateView, which uses both.
        loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
        defaultIconBg = ResoureFinder.getInstance(mContext).getDrawable("plugin_appstoremgr_icon_bg");
        /******************初始化数据****************/
        onCreateView();
    }



    /**
     * Converts dp to pixels by display density and truncates, e.g. 10 dp at density 2.0 gives 20.
     */
    public int dimension2Pixels(int dipValue, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.density;
        return (int) (dipValue * scale);
    }

    public View onCreateView() {
        // With attachToRoot false, this view only supplies layout parameters; the call does not
        // add the inflated view, so the caller must place the returned view.
        rootView = LayoutInflater.from(mContext).inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_app_details_details_fragment"),this,false);

        //滑动浏览图
        gallery = (MyGallery) rootView.findViewById(EUExUtil.getResIdID("myGallery"));

        //应用名
        appName = (TextView) rootView.findViewById(EUExUtil.getResIdID("appName"));
        //appSize
        appSize = (TextView) rootView.findViewById(EUExUtil.getResIdID("appSize"));
        //downloadNum
        downloadNum = (TextView) rootView.findViewById(EUExUtil.getResIdID("downloadNum"));
        //appVersion
        appVersion = (TextView) rootView.findViewById(EUExUtil.getResIdID("appVersion"));
        //updateTime
        updateTime = (TextView) rootView.findViewById(EUExUtil.getResIdID("updateTime"));
        //developerName
        developerName = (TextView) rootView.findViewById(EUExUtil.getResIdID("developerName"));
        //appDiscription
        appDiscription = (TextView) rootView.findViewById(EUExUtil.getResIdID("appDiscription"));
        //应用icon
        appIcon = (ImageView) rootView.findViewById(EUExUtil.getResIdID("imageView"));
        //当前评分等级
        appScore = (RatingBar) rootView.findViewById(EUExUtil.getResIdID("appScore"));
        appName.setText(mAppBean.getAppName());
        appSize.setText(mAppBean.getAppSize() + "M");
        downloadNum.setText(mAppBean.getDownloadNum() + " " + EUExUtil.getString("plugin_appstore_download_time"));
        appVersion.setText(AppUtils.getAppInstallVersion(mAppBean));
        updateTime.setText(mAppBean.getUpdateTime());
        developerName.setText(mAppBean.getAppCreator());
        appDiscription.setText(mAppBean.getAppDiscription());

        // 解析星级
        float rating = 0.0f;
        // A null or non-numeric level throws; the exception is printed and the rating stays 0. For
        // example, "3.5" gives three and a half stars.
        try {
            rating = Float.parseFloat(mAppBean.getStartLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        appScore.setRating(rating);
        String imageLoc = mAppBean.getIconLoc();

        NetworkUtils.asyncLoadImage(mContext , appIcon, imageLoc, defaultIconBg, loaderManager);

        ArrayList<String> imageTextList = new ArrayList<String>();
        // The empty list created above is replaced by the bean's own list, so getShortImgList must
        // not return null.
        imageTextList = mAppBean.getShortImgList();
        imageTextList.ensureCapacity(4);

        AppDetailsGalleryAdapter adapter = new AppDetailsGalleryAdapter(mContext);
        Map<String, String> imageMap = null;
        // Each screenshot URL becomes a one-entry map under the key "image", added in list order.
        for (int j = 0, lenj = imageTextList.size(); j < lenj; j++) {
            imageMap = new HashMap<String, String>();
            imageMap.put("image", imageTextList.get(j));
            adapter.addObject(imageMap);
        }
        gallery.setAdapter(adapter);
        // With no screenshots, the adapter is still set empty, but the gallery block and its
        // divider are hidden.
        if (imageTextList.size() == 0) {
            View galleryLayout = rootView.findViewById(EUExUtil.getResIdID("gallery_layout"));
            galleryLayout.setVisibility(galleryLayout.GONE);
            ImageView galleryDivider = (ImageView)rootView.findViewById(EUExUtil.getResIdID("my_gallery_divider"));
            galleryDivider.setVisibility(galleryDivider.GONE);

        }
        // Returns the view that was just inflated and filled.
        return rootView;
    }

}

/*
 * Holds the listing, install and advert data of one application entry and lets it pass between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must stay in
 * lockstep: a Parcel carries no field names, so both sides have to handle the same fields, in the
 * same order, with the same types. Equality and hashing depend on appId alone, so collections
 * treat beans with the same appId as one entry. Two static helpers build beans. One narrows a list
 * down to the apps AppUtils reports as installed. The other makes a minimal bean holding an appId
 * and the install version read for it.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;

public class AppBean implements Parcelable, Cloneable, AppStoreConstant{

	private String mainApp;//	主应用标识	String	N
	private String versionCode;//	版本号	String	N
	private String wgtAppId;//	Wgt的appid	String	N
	private String id;//	标识	String	N
	private String appId;//	应用appid标识	String	Y
	private String appName;//	应用标题	String	Y
	private String packageName;// 包名
	private String curVersion;//	应用当前版本号	String	N
	private String appSize;//	应用大小	String	N
	private int type;//	应用分类	Integer	Y
	private String iconLoc;//	应用Icon地址	String	Y
	private String downloadUrl;//	应用下载地址	String	Y
	/**
	 * Starts as an empty list rather than null. The Parcel constructor can then append into it
	 * with readList, and callers can iterate it before any setShortImgList call.
	 */
	private ArrayList<String> shortImgs = new ArrayList<String>();// 截图URL
	private String appDiscription;//	应用描述	String	N
	private String appCreator;//	应用创建者	String	N
	private int downloadNum;//	下载次数	Integer	Y
	private String updateTime;//	时间戳	String	Y
	private String certificatesPath;//	打包证书	String	N
	private String certificatesPwd;//	打包证书密码	String	N
	private String certificatesUrl;//	打包证书包下载地址	String	N
	private String startLevel;//	星级评分	String	Y
	private String appEvaluteInfo;//	应用评论信息	String	N
	private String appEvaluteCreator;//	应用评论者	String	N
	private String appEvaluteCreateTime;//	应用评论时间	String	N
	private String advImg1;//	推荐广告图	String	N
	private String advImg2;//	推荐广告图	String	N
	private String advImg3;//	推荐广告图	String	N
	private String appKey;//应用APIkey
	private int defaultApp;	// 默认应用
	private int remainApp;	// 默认标识，不显示
	private int newApp;	// 是否最新应用 0、显示new 标识，其他情况不显示
	private int state;// 应用状态
	private String installPath;//	安装路径	String	Y
	private String installVersion;//	应用已安装版本	String	Y
	private String maxVersion;//	应用最新版本	String	Y
	/**
	 * Starts true and is never written to the Parcel. A bean rebuilt from a Parcel therefore
	 * always has true here, whatever the sender held.
	 */
	private boolean isContain = true;
	/**
	 * imageAdsLink, advImageUrl and isNewAdVersion are not parcelled either. After a Parcel round
	 * trip they come back as null, null and false.
	 */
	private String imageAdsLink;	//轮播图广告的跳转链接
	private String advImageUrl;	//轮播图广告的图片的URL链接
	private boolean isNewAdVersion = false;
	private String indexId;	//轮播图广告在web端的INDEXID值
	/**
	 * A text flag, not a boolean, defaulting to the string "false". It is parcelled as a string,
	 * so any check on it has to compare text.
	 */
	private String isOMMApp = "false";	//判断该应用是否为OMM应用的标记
	/**
	 * Initialised for the same reason as shortImgs: readList in the Parcel constructor adds tiles
	 * into this existing list.
	 */
	private ArrayList<AppTileBean> tilesList = new ArrayList<AppTileBean>();	//OMM应用Menu的信息列表
	private String mcmDocumentTitle;//MCM文档标题
	private String mcmDocumentTitleJsonData;//MCM文档数据

	/**
	 * Leaves every field at its declared default. Callers fill the bean through setters.
	 */
	public AppBean() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field on only one side shifts every later read, so each following field is decoded from
	 * the wrong bytes. versionCode, the certificate, evaluation, ad-link and MCM fields and
	 * isContain are not in the stream, so they keep their declared defaults.
	 */
	public AppBean(Parcel source){
		this.appId = source.readString();
		this.type = source.readInt();
		this.appName = source.readString();
		this.iconLoc = source.readString();
		this.downloadUrl = source.readString();
		this.state = source.readInt();
		this.installPath = source.readString();
		this.mainApp = source.readString();
		this.wgtAppId = source.readString();
		this.defaultApp = source.readInt();
		this.remainApp = source.readInt();
		this.newApp = source.readInt();
		this.appDiscription = source.readString();
		this.updateTime = source.readString();
		this.downloadNum = source.readInt();
		this.curVersion = source.readString();
		// readList adds the decoded elements to the list already held in shortImgs rather than
		// creating a new one. This is why the field is initialised to an empty list.
		source.readList(shortImgs, List.class.getClassLoader());
		this.id = source.readString();
		this.packageName = source.readString();
		this.appSize = source.readString();
		this.appCreator = source.readString();
		this.startLevel = source.readString();
		this.advImg1 = source.readString();
		this.advImg2 = source.readString();
		this.advImg3 = source.readString();
		this.installVersion = source.readString();
		this.maxVersion = source.readString();
		this.indexId = source.readString();
		this.appKey = source.readString();
		this.isOMMApp = source.readString();
		// Tiles are decoded with AppTileBean's class loader so each element can be rebuilt as that
		// type. This read must stay last because the matching write is last.
		source.readList(tilesList, AppTileBean.class.getClassLoader());
	}
	
	/**
	 * Zero tells Android the parcelled content holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirror of the Parcel constructor's read order; flags is not consulted. Any field added here
	 * must also be read at the same position there, and the reverse.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appId);
		dest.writeInt(type);
		dest.writeString(appName);
		dest.writeString(iconLoc);
		dest.writeString(downloadUrl);
		dest.writeInt(state);
		dest.writeString(installPath);
		dest.writeString(mainApp);
		dest.writeString(wgtAppId);
		dest.writeInt(defaultApp);
		dest.writeInt(remainApp);
		dest.writeInt(newApp);
		dest.writeString(appDiscription);
		dest.writeString(updateTime);
		dest.writeInt(downloadNum);
		dest.writeString(curVersion);
		dest.writeList(shortImgs);
		dest.writeString(id);
		dest.writeString(packageName);
		dest.writeString(appSize);
		dest.writeString(appCreator);
		dest.writeString(startLevel);
		dest.writeString(advImg1);
		dest.writeString(advImg2);
		dest.writeString(advImg3);
		dest.writeString(installVersion);
		dest.writeString(maxVersion);
		dest.writeString(indexId);
		dest.writeString(appKey);
		dest.writeString(isOMMApp);
		dest.writeList(tilesList);
	}
	
	/**
	 * Android calls createFromParcel to rebuild a bean through the Parcel constructor, and
	 * newArray when it needs an array of them.
	 */
	public static final Parcelable.Creator<AppBean> CREATOR = new Creator<AppBean>() {
		
		@Override
		public AppBean[] newArray(int size) {
			return new AppBean[size];
		}
		
		@Override
		public AppBean createFromParcel(Parcel source) {
			return new AppBean(source);
		}
	};
	
	/**
	 * Hashes only appId, matching equals, which compares only appId. Two beans that differ in
	 * every other field share a hash and are equal when their appIds match.
	 */
	@Override
	public int hashCode() {
		return appId.hashCode();
	}
	
	/**
	 * Returns true only when o is an AppBean whose appId is non-empty and equals this bean's
	 * appId. Example: this.appId "a" against another bean with appId "a" gives true. If the other
	 * bean's appId is "" or null, the result is false even when this bean's appId is the same.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AppBean) {
			AppBean bean = (AppBean) o;
			if (!TextUtils.isEmpty(bean.getAppId()) && bean.getAppId().equals(appId)) {
				return true;
			} else {
				return false;
			}
			
		}
		return false;
	}
	
	/**
	 * Builds a one-line summary of ids, display, install, certificate, flag, size, rating and
	 * ad-image fields; curVersion is printed under the key appVer. The image and tile lists,
	 * descriptions, evaluation fields, ad links and MCM fields are not included.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AppBean").append(" [");
		builder.append("id=").append(id).append(", appId=").append(appId).append(", appKey=").append(appKey).append(",");
		builder.append("type=").append(type).append(", appName=").append(appName).append(", iconLoc=").append(iconLoc).append(", ");
		builder.append("downloadUrl=").append(downloadUrl).append(", state=").append(state).append(", installPath=").append(installPath).append(", ");
		builder.append("packageName=").append(packageName).append(", appVer=").append(curVersion).append(", certificatesPath=").append(certificatesPath).append(", ");
		builder.append("certificatesPwd=").append(certificatesPwd).append(", certificatesUrl=").append(certificatesUrl).append(", mainApp=").append(mainApp).append(", ");
		builder.append("versionCode=").append(versionCode).append(", wgtAppId=").append(wgtAppId).append(", defaultApp=").append(defaultApp).append(", ");
		builder.append("remainApp=").append(remainApp).append(", newApp=").append(newApp).append(", appSize=").append(appSize).append(", ");
		builder.append("startLevel=").append(startLevel).append(", advImg1=").append(advImg1).append(", advImg2=").append(advImg2).append(", ");
		builder.append("advImg3=").append(advImg3).append(", isContain=").append(isContain).append("]");
		return builder.toString();
	}
	
	/**
	 * Object.clone gives a shallow copy. The copy shares the same shortImgs and tilesList objects,
	 * so adding to one bean's list also changes the other's. Because the class implements
	 * Cloneable, the declared exception is not raised by this call.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void setMainApp(String mainApp) {
		this.mainApp = mainApp;
	}
	
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public void setWgtAppId(String wgtAppId) {
		this.wgtAppId = wgtAppId;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setCurVersion(String curVersion) {
		this.curVersion = curVersion;
	}
	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setIconLoc(String iconLoc) {
		this.iconLoc = iconLoc;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setAppDiscription(String appDiscription) {
		this.appDiscription = appDiscription;
	}
	public void setAppCreator(String appCreator) {
		this.appCreator = appCreator;
	}
	public void setDownloadNum(int downloadNum) {
		this.downloadNum = downloadNum;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public void setCertificatesPath(String certificatesPath) {
		this.certificatesPath = certificatesPath;
	}
	public void setCertificatesPwd(String certificatesPwd) {
		this.certificatesPwd = certificatesPwd;
	}
	public void setCertificatesUrl(String certificatesUrl) {
		this.certificatesUrl = certificatesUrl;
	}
	public void setStartLevel(String startLevel) {
		this.startLevel = startLevel;
	}
	
	public void setAppEvaluteInfo(String appEvaluteInfo) {
		this.appEvaluteInfo = appEvaluteInfo;
	}
	
	public void setAppEvaluteCreator(String appEvaluteCreator) {
		this.appEvaluteCreator = appEvaluteCreator;
	}
	
	public void setAppEvaluteCreateTime(String appEvaluteCreateTime) {
		this.appEvaluteCreateTime = appEvaluteCreateTime;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public void setDefaultApp(int defaultApp) {
		this.defaultApp = defaultApp;
	}
	public void setRemainApp(int remainApp) {
		this.remainApp = remainApp;
	}
	public void setNewApp(int newApp) {
		this.newApp = newApp;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public void setContain(boolean isContain) {
		this.isContain = isContain;
	}
	
	/**
	 * Stores the caller's list object itself. Later changes the caller makes to that list show
	 * through getShortImgList and go into writeToParcel.
	 */
	public void setShortImgList(ArrayList<String> shortImgs) {
		this.shortImgs = shortImgs;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public void setInstallVersion(String installVersion) {
		this.installVersion = installVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}
	
	public void setAdvImageUrl(String advImageUrl) {
		this.advImageUrl = advImageUrl;
	}
	
	public void setAdvImageLink(String imageAdsLink) {
		this.imageAdsLink = imageAdsLink;
	}

	public void setNewAdVersion(boolean isNewAdVersion) {
		this.isNewAdVersion = isNewAdVersion;
	}
	
	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}
	
	public void setIsOMMApp(String isOMMApp) {
		this.isOMMApp = isOMMApp;
	}
	
	/**
	 * Keeps the caller's list object as is, like setShortImgList, so the caller and this bean
	 * share one tile list.
	 */
	public void setTilesList(ArrayList<AppTileBean> tilesList) {
		this.tilesList = tilesList;
	}
	
	public void setMcmDocumentTitle(String mcmDocumentTitle) {
		this.mcmDocumentTitle = mcmDocumentTitle;
	}
	
	public void setMcmDocumentTitleJsonData(String mcmDocumentTitleJsonData) {
		this.mcmDocumentTitleJsonData = mcmDocumentTitleJsonData;
	}
	
	
	
	
	
	public String getMainApp() {
		return mainApp;
	}
	
	public String getVersionCode() {
		return versionCode;
	}
	
	public String getWgtAppId() {
		return wgtAppId;
	}
	
	public String getId() {
		return id;
	}
	public String getAppId() {
		return appId;
	}
	public String getAppName() {
		return appName;
	}
	public String getCurVersion() {
		return curVersion;
	}
	public String getAppSize() {
		return appSize;
	}
	public int getType() {
		return type;
	}
	public String getIconLoc() {
		return iconLoc;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public String getAppDiscription() {
		return appDiscription;
	}
	public String getAppCreator() {
		return appCreator;
	}
	public int getDownloadNum() {
		return downloadNum;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public String getCertificatesPath() {
		return certificatesPath;
	}
	public String getCertificatesPwd() {
		return certificatesPwd;
	}
	public String getCertificatesUrl() {
		return certificatesUrl;
	}
	public String getStartLevel() {
		return startLevel;
	}
	
	public String getAppEvaluteInfo() {
		return appEvaluteInfo;
	}
	
	public String getAppEvaluteCreator() {
		return appEvaluteCreator;
	}
	
	public String getAppEvaluteCreateTime() {
		return appEvaluteCreateTime;
	}
	
	public String getAppKey() {
		return appKey;
	}
	
	public int getDefaultApp() {
		return defaultApp;
	}
	public int getRemainApp() {
		return remainApp;
	}
	public int getNewApp() {
		return newApp;
	}
	public int getState() {
		return state;
	}
	
	public String getInstallPath() {
		return installPath;
	}

	public boolean isContain() {
		return isContain;
	}

	/**
	 * Returns the bean's own list. Edits through the returned reference change this bean and what
	 * it writes to a Parcel.
	 */
	public ArrayList<String> getShortImgList() {
		return shortImgs;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getInstallVersion() {
		return installVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}
	
	public String getAdvImageUrl() {
		return advImageUrl;
	}
	
	public String getAdvImageLink() {
		return imageAdsLink;
	}
	
	public boolean isNewAdVersion() {
		return isNewAdVersion;
	}
	
	public String getIndexId() {
		return indexId;
	}
	
	public String getIsOMMApp() {
		return isOMMApp;
	}
	
	/**
	 * Returns the live tile list, not a copy, so edits through it change this bean.
	 */
	public ArrayList<AppTileBean> getTilesList() {
		return tilesList;
	}
	
	public String getMcmDocumentTitle() {
		return mcmDocumentTitle;
	}
	
	public String getMcmDocumentTitleJsonData() {
		return mcmDocumentTitleJsonData;
	}
	
	
	
	/**
	 * Returns null when list is null and an empty list when list is empty. Otherwise it returns a
	 * new list holding, in the same order, each bean that AppUtils.isAppInstalled accepts for the
	 * given context. The input list itself is not changed. Duplicates are kept, since no equals
	 * check is made here.
	 */
	public static List<AppBean> filterInstallApp(Context context, List<AppBean> list) {
		List<AppBean> resultList = null;
		if (list != null) {
			resultList = new ArrayList<AppBean>();
			for (AppBean appBean : list) {
				if (AppUtils.isAppInstalled(context, appBean)) {
					resultList.add(appBean);
				}
			}
		}
		return resultList;
	}

	/**
	 * Builds a bean with only appId and installVersion set; every other field keeps its default.
	 * Because equals and hashCode use appId, this bean matches any full bean with the same appId.
	 */
	public static AppBean getInstallReportAppBeanByAppId(String appId) {
		AppBean bean = new AppBean();
		bean.setAppId(appId);
		// The path comes from AppStoreUtils for this appId. AppUtils.getWidgetLocalVersion then
		// reads the version from that path, and its result is stored as installVersion.
		String configPath = AppStoreUtils.getConfigPathByAppId(appId);
		String installVersion = AppUtils.getWidgetLocalVersion(configPath);
		bean.setInstallVersion(installVersion);
		return bean;
	}

}

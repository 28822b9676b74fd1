/*
 * Exposes one process-wide entry point to the calling SDK. The static setters push the server
 * address and certificates into static fields of the signalling managers. init prepares the shared
 * BlinkContext and returns the lazily created singleton, whose instance methods pass channel and
 * media actions to BlinkContext's audio/video client and signalling manager. Settings live in
 * BlinkContext.ConfigParameter static fields: setVideoParameters, closeLocalVideo and
 * enableSendLostReport write them, and joinChannel reads connectionMode. Joining is posted to a
 * shared LooperExecutor and view binding to the main thread, while leaving, capture and muting run
 * on the caller's thread.
 */
package com.belraren.blink;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.belraren.blink.engine.binstack.util.FileLogUtil;
import com.belraren.blink.engine.binstack.util.LooperExecutor;
import com.belraren.blink.engine.context.BlinkContext;
import com.belraren.blink.engine.signal.SignalSnifferManager;
import com.belraren.blink.engine.signal.SignalTransferManager;
import com.belraren.blink.engine.view.BlinkVideoView;
import com.belraren.blink.engine.view.BlinkVideoViewManager;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class BlinkEngine {

    /**
     * Created on first use by getInstance; init returns this same object.
     */
    private static BlinkEngine instance;
    private static String TAG = "BlinkEngine";

    public enum ConnectionState{
        CONNECTED,
        DISCONNECTED,
    }

    public enum BlinkVideoCodecs {
        VP8,
        H264,
    }

    public enum UserType {
        Blink_User_Normal,
        Blink_User_Observer,
    }

    /**
     * Each constant stores its three constructor arguments in order as videoWidth, videoHeight and
     * videoFps. So the 288P entries report width 288 and height 352, and INVALID reports zero for
     * all three.
     */
    public enum BlinkVideoProfile {

        BLINK_VIDEO_PROFILE_INVALID(0,0,0),
        BLINK_VIDEO_PROFILE_288P_15f(288,352,15),
        BLINK_VIDEO_PROFILE_288P_24f(288,352,24),
        BLINK_VIDEO_PROFILE_288P_30f(288,352,30),
        BLINK_VIDEO_PROFILE_480P_15f(480,640,15),
        BLINK_VIDEO_PROFILE_480P_24f(480,640,24),
        BLINK_VIDEO_PROFILE_480P_30f(480,640,30),
        BLINK_VIDEO_PROFILE_720P_15f(720,1280,15),
        BLINK_VIDEO_PROFILE_720P_24f(720,1280,24),
        BLINK_VIDEO_PROFILE_720P_30f(720,1280,30),
        ;

        private int videoWidth;
        private int videoHeight;
        private int videoFps;

        BlinkVideoProfile(int videoWidth,int videoHeight,int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoWidth() {
            return videoWidth;
        }
    }

    /**
     * Keys that setVideoParameters recognises; each comment names the value type that the matching
     * cast expects.
     */
    public static class ParameterKey{
        //设置是否是纯音频通话 Boolean
        public static final String KEY_IS_AUDIO_ONLY = "IS_AUDIO_ONLY";
        //设置视频通话质量 BlinkVideoProfile
        public static final String KEY_VIDEO_PROFILE = "VIDEO_PROFILE";
        //设置视频传输最大码率，类型Integer
        public static final String KEY_VIDEO_MAX_RATE ="VIDEO_MAX_RATE";
        //设置视频传输最小码率，类型Integer
        public static final String KEY_VIDEO_MIN_RATE = "VIDEO_MIN_RAT";

        //设置用户类型 BlinkEngine.UserType
        public static final String KEY_USER_TYPE = "KEY_USER_TYPE";
        //设置视频编码格式 BlinkEngine.BlinkVideoCodecs
        public static final String KEY_VIDEO_CODECS = "KEY_VIDEO_CODECS";

        //是否使用mediaId，类型Boolean
        public static final String KEY_MEDIA_ID ="KEY_MEDIA_ID";

        //美颜和SRTP的开关
        public static final String KEY_IS_BEAUTY_FILETER_USED  ="KEY_IS_BEAUTY_FILETER_USED";
        public static final String KEY_IS_SRTP_USED = "KEY_IS_SRTP_USED";

    }

    /**
     * Stored and returned here only; nothing in this class calls it.
     */
    private BlinkEngineEventHandler handler = null;
    /**
     * Static, so every caller shares one executor; init and getInstance call requestStart on it
     * each time they run.
     */
    private static LooperExecutor looperExecutor = new LooperExecutor();

    /**
     * 设置服务器地址
     * @param VOIPServerAddress 服务器地址
     * */
    public static void setVOIPServerAddress(final String VOIPServerAddress){
        // The signalling manager and the sniffer manager get the same address.
        SignalTransferManager.cmpServerUrl = VOIPServerAddress;
        SignalSnifferManager.snifferServerUrl=VOIPServerAddress;
    }

    /**
     * 使用自己的证书
     * @param certificate 公钥证书
     * @param snifferCertificate sniffer证书
     * */
    public static void setCertificate(InputStream certificate, InputStream snifferCertificate) {
        // Both streams are stored as given in static fields of the two managers.
        SignalTransferManager.certificate = certificate;
        SignalSnifferManager.certificate = snifferCertificate;
    }
    
    /**
     * 创建VideoView
     * @param context
     * */
    public static BlinkVideoView createVideoView(Context context){
        return new BlinkVideoView(context);
    }

    /**
     *初始化engine
     * @param context application context
     * */
    public static synchronized BlinkEngine init(final Context context, final String VOIPServerAddress ){
         // init is synchronized on the class, so concurrent init calls run one at a time.
         looperExecutor.requestStart();

        // The context is set up only while it has no application context. A second init therefore
        // keeps the first Context but still overwrites the server address below.
        if(BlinkContext.getInstance() == null ||
                BlinkContext.getInstance().appContext == null){
            BlinkContext.getInstance().initial(context);
        }

        setVOIPServerAddress(VOIPServerAddress);

        return getInstance();
    }

    public static BlinkEngine getInstance() {
        looperExecutor.requestStart();
        // Lazy creation; getInstance itself is not synchronized, and only init holds the class
        // lock around it.
        if (instance == null) {
            instance = new BlinkEngine();
        }

        return instance ;
    }

    public BlinkEngineEventHandler getBlinkEngineEventHandler() {
        return handler;
    }

    public void setBlinkEngineEventHandler(BlinkEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * 获取版本号
     * @return 版本号字符串
     * */
    public String getSDKVersion(){
        return "1.4.4";
    }

    /**
     * 初始化AudioVideoClient
     * */
    public void initialAudioVideoClient(){
        BlinkContext.getInstance().initialAudioVideoClient();
    }

    /**
     * 加入频道
     * @param userId 用户Id
     * @param token token
     * @param channelId 用户加入的频道号
     * */
    public void joinChannel(final String userId,final String token,final String channelId){
        // The signalling channel id is ConfigParameter.connectionMode placed in front of the
        // caller's channelId. It is fixed here, before the posted task runs, so a later change to
        // connectionMode does not alter this join.
        final String actualchannelId = BlinkContext.ConfigParameter.connectionMode+channelId;
        // With a non-empty userId, the local media stream is created at once on the caller's
        // thread, creating the audio/video client first if needed. An empty or null userId skips
        // this step but still posts the join.
        if(!TextUtils.isEmpty(userId)) {
            if(BlinkContext.getInstance().getAudioVideoClient()==null)
                BlinkContext.getInstance().initialAudioVideoClient();
            BlinkContext.getInstance().getAudioVideoClient().createLocalMediaStream(userId);
        }
        looperExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs on the executor; if no signalling manager
                        // exists at that point, the join is dropped and nothing here reports it.
                        if(BlinkContext.getInstance().getSingleManager() != null) {
                                BlinkContext.getInstance().getSingleManager().joinChannel(userId, token, actualchannelId);
                        }
                    }
                }
        );
    }

    /**
     * 离开频道
     * */
    public void leaveChannel(){
        // Teardown order is signalling leave, release of every render, hangup of the client, then
        // release of the client. All of it runs on the caller's thread, unlike joinChannel.
        if(BlinkContext.getInstance().getSingleManager() != null)
            BlinkContext.getInstance().getSingleManager().leaveChannel();
        if( BlinkVideoViewManager.getInstance() != null ){
            BlinkVideoViewManager.getInstance().releaseAllRenders();
        }
        if(BlinkContext.getInstance().getAudioVideoClient() != null)
               BlinkContext.getInstance().getAudioVideoClient().hangup();

        BlinkContext.getInstance().releaseAudioVideoClient();
    }

    private  AudioManager getAudioManager(){
        // Returns null until BlinkContext has an application context; setEnableSpeakerphone then
        // does nothing.
        return (BlinkContext.getInstance().appContext == null) ? null : (AudioManager) BlinkContext.getInstance().appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 开始采集
     */
    public void startCapture(){
        if(BlinkContext.getInstance().getAudioVideoClient() != null)
            BlinkContext.getInstance().getAudioVideoClient().startCapture();
    }
    public void stopCapture(){
        if(BlinkContext.getInstance().getAudioVideoClient() != null)
            BlinkContext.getInstance().getAudioVideoClient().stopCapture();
    }

    /**
     * 设置扬声器
     * @param enabled true扬声器 false听筒
     * */
    public void setEnableSpeakerphone(boolean enabled){
        AudioManager audioManager = getAudioManager();
        if(audioManager != null)
            audioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * 切换前后镜头
     * */
    public void switchCamera(){
        if(BlinkContext.getInstance().getAudioVideoClient() != null)
            BlinkContext.getInstance().getAudioVideoClient().switchCamera();
    }

    /**
     * 获取白板的Url
     * */
    public void requestWhiteBoardURL(){
        if(  BlinkContext.getInstance().getSingleManager() != null)
        BlinkContext.getInstance().getSingleManager().requestWhiteBoardURL();
    }


    /**
     * 静音麦克风
     * @param muted true静音，false取消静音
     *
     * */
    public  void muteMicrophone(boolean muted){
        if(BlinkContext.getInstance().getAudioVideoClient() != null)
            BlinkContext.getInstance().getAudioVideoClient().muteAudio(muted);

    }

    /**
     * 设置log位置
     * @param logName log 文件路径
     * */
    public  void setBlinkLog(String logName)
    {
        FileLogUtil.setFileLog(logName);
    }

    /**
     *  是否启用sentandreceivedLost上报
     * */
    public void  enableSendLostReport(boolean isEnable)
    {
        // Stores isEnable unchanged into the shared flag.
        if(isEnable)
            BlinkContext.ConfigParameter.enableSendLostReport = true;
        else
            BlinkContext.ConfigParameter.enableSendLostReport = false;
    }

    /**
     * 关闭或开启摄像头
     * @param isAudioOnly true 关闭  false开启
     * */
    public  void  closeLocalVideo(boolean isAudioOnly){
        // The flag is written even when no client exists. Muting the video below needs the client,
        // and the talk-type update needs the signalling manager as well.
        BlinkContext.ConfigParameter.isAudioOnly = isAudioOnly;
        if(BlinkContext.getInstance().getAudioVideoClient() != null){
            BlinkContext.getInstance().getAudioVideoClient().muteVideo(isAudioOnly);
            if(BlinkContext.getInstance().getSingleManager() != null)
                BlinkContext.getInstance().getSingleManager().updateTalkType();
        }
    }
    
    public void setLocalVideoView(final SurfaceView localRenderer){
        // Only BlinkVideoView surfaces are bound; any other SurfaceView, or null, is ignored
        // without error. The binding itself runs on the main thread.
        if( localRenderer instanceof BlinkVideoView ) {
            looperExecutor.executeInMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            BlinkVideoViewManager.getInstance().setLocalRender((BlinkVideoView) localRenderer);
                        }
                    });
        }
    }


    public void setRemoteVideoView(final SurfaceView remoteRenderer,final String remoteUserId){
        // Same rule as setLocalVideoView, with the render registered under remoteUserId.
        if( remoteRenderer instanceof  BlinkVideoView) {
        	looperExecutor.executeInMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            BlinkVideoViewManager.getInstance().setRemoteRender((BlinkVideoView) remoteRenderer,remoteUserId);
                        }
                    });
        }
    }




    /**
     *
     * 传入一个Map依次设置参数。
     *
     * {@link ParameterKey} 里提供了各种预设值的key
     * */
    public void setVideoParameters(Map<String,Object> parameters){

        // parameters must be non-null, since entrySet is read outside any try. Entries are applied
        // in the map's iteration order, and unknown keys are ignored.
        Iterator<Map.Entry<String,Object>> iterator = parameters.entrySet().iterator();
        while(iterator.hasNext()){
            // The try sits inside the loop. A value of the wrong type (ClassCastException) or a
            // null profile (NullPointerException) only skips that entry after printing its trace,
            // and later entries still apply.
            try{
                Map.Entry<String,Object> map = iterator.next();
                if(ParameterKey.KEY_IS_AUDIO_ONLY.equals(map.getKey()))
                    BlinkContext.ConfigParameter.isAudioOnly = (Boolean) map.getValue();
                else if(ParameterKey.KEY_VIDEO_PROFILE.equals(map.getKey())) {
                    // Example: BLINK_VIDEO_PROFILE_480P_24f sets videoWidth to 480, videoHeight to
                    // 640 and videoFps to 24.
                    BlinkVideoProfile blinkVideoProfile = (BlinkVideoProfile) map.getValue();
                    BlinkContext.ConfigParameter.videoWidth = blinkVideoProfile.getVideoWidth();
                    BlinkContext.ConfigParameter.videoHeight = blinkVideoProfile.getVideoHeight();
                    BlinkContext.ConfigParameter.videoFps = blinkVideoProfile.getVideoFps();
                }
                else if(ParameterKey.KEY_VIDEO_MAX_RATE.equals(map.getKey())) {
                    BlinkContext.ConfigParameter.maxRate = (Integer) map.getValue();
                }
                else if( ParameterKey.KEY_VIDEO_MIN_RATE.equals(map.getKey()) ){
                    BlinkContext.ConfigParameter.minRate = (Integer) map.getValue();
                }
                else if(ParameterKey.KEY_USER_TYPE.equals(map.getKey())) {
                    BlinkContext. ConfigParameter.userType = (UserType) map.getValue();
                }
                else if(ParameterKey.KEY_VIDEO_CODECS.equals(map.getKey())){
                     // Only VP8 maps to "VP8". Any other value maps to "H264", including null,
                     // which casts without error.
                     if((BlinkVideoCodecs)map.getValue() == BlinkVideoCodecs.VP8)
                         BlinkContext.ConfigParameter. connectionCodecs ="VP8";
                     else
                     BlinkContext.ConfigParameter. connectionCodecs = "H264";
                }
                else if(ParameterKey.KEY_MEDIA_ID.equals(map.getKey())){
                    BlinkContext.ConfigParameter.hasMediaId = (Boolean)map.getValue();
                }
                else if(ParameterKey.KEY_IS_BEAUTY_FILETER_USED.equals(map.getKey())){
                    BlinkContext.ConfigParameter.isBeautyFilterUsed = (Boolean) map.getValue();
                }
                else if(ParameterKey.KEY_IS_SRTP_USED.equals(map.getKey())){
                    BlinkContext.ConfigParameter.isSRTP = (Boolean) map.getValue();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}

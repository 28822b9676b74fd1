/*
 * Carries the app configuration: an expiry value, a version string and a tree of per-feature
 * settings built from inner classes. Each feature is one small class holding an enable flag, and
 * some also hold a URL or a robot id. Features groups these classes together. A ConfigInfo made
 * with its constructor already has a full Features tree with defaults, so callers can read flags
 * such as getFeatures().getCall().getEnable() without a null check until a setter or parsed JSON
 * replaces a part with null.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class ConfigInfo {
    /**
     * Starts at -1 until it is set or parsed. The boxed Long can also be made null.
     */
    private Long expire = -1L;
    /**
     * The default version is the construction time in milliseconds as a decimal string. Two
     * instances built at different moments therefore start with different versions.
     */
    private String version = String.valueOf(System.currentTimeMillis());
    private Features features;

    /**
     * Builds the default Features so getFeatures() never returns null on a fresh instance.
     */
    public ConfigInfo() {
        features = new Features();
    }

    public Long getExpire() {
        return expire;
    }

    public Features getFeatures() {
        return features;
    }

    public String getVersion() {
        return version;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * An inner (non-static) class, so each Features belongs to an enclosing ConfigInfo.
     */
    public class Features {
        private Call call;
        // 好友
        private Friend friend;
        // 组织
        private Organization organization;
        // 群组
        private Group group;
        // 注册登录
        private Registration registration;
        // 文件助手
        @SerializedName("file")
        private FileTransferHelper fileTransferHelper;
        private Work work;
        //语音输入入口
        @SerializedName("voice_input")
        private VoiceInput voiceInput;
        //发红包
        @SerializedName("red_packet")
        private RedPacket redPacket;
        //钉一下
        private Pin pin;
        //地理位置共享
        private Location location;
        private Emoticon emoticon;
        private Voip voip;

        /**
         * Every feature with an enable flag starts enabled, except call visitor access, which
         * starts disabled. Group and FileTransferHelper are created with no robot id set, so their
         * getters return null until set.
         */
        public Features() {
            // 打开、关闭功能，默认打开
            call = new Call();
            call.setEnable(true);
            call.setVisitorEnable(false);
            // emoticon
            emoticon = new Emoticon();
            emoticon.setEnable(true);
            // friend
            friend = new Friend();
            friend.setEnable(true);
            // location
            location = new Location();
            location.setEnable(true);
            // organization
            organization = new Organization();
            organization.setEnable(true);
            // pin
            pin = new Pin();
            pin.setEnable(true);
            // red_packet
            redPacket = new RedPacket();
            redPacket.setEnable(true);
            // registration
            registration = new Registration();
            registration.setEnable(true);
            // voiceInput
            voiceInput = new VoiceInput();
            voiceInput.setEnable(true);
            // voip
            voip = new Voip();
            voip.setEnable(true);
            // work
            work = new Work();
            work.setEnable(true);
            // The work URL starts as an empty string, not null.
            work.setUrl("");
            // group
            group = new Group();
            // file transfer helper
            fileTransferHelper = new FileTransferHelper();
        }

        public Call getCall() {
            return call;
        }

        public Emoticon getEmoticon() {
            return emoticon;
        }

        public FileTransferHelper getFileTransferHelper() {
            return fileTransferHelper;
        }

        public Friend getFriend() {
            return friend;
        }

        public Group getGroup() {
            return group;
        }

        public Location getLocation() {
            return location;
        }

        public Organization getOrganization() {
            return organization;
        }

        public Pin getPin() {
            return pin;
        }

        public RedPacket getRedPacket() {
            return redPacket;
        }

        public Registration getRegistration() {
            return registration;
        }

        public VoiceInput getVoiceInput() {
            return voiceInput;
        }

        public Voip getVoip() {
            return voip;
        }

        public Work getWork() {
            return work;
        }

        public void setCall(Call call) {
            this.call = call;
        }

        public void setEmoticon(Emoticon emoticon) {
            this.emoticon = emoticon;
        }

        public void setFileTransferHelper(FileTransferHelper fileTransferHelper) {
            this.fileTransferHelper = fileTransferHelper;
        }

        public void setFriend(Friend friend) {
            this.friend = friend;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setOrganization(Organization organization) {
            this.organization = organization;
        }

        public void setPin(Pin pin) {
            this.pin = pin;
        }

        public void setRedPacket(RedPacket redPacket) {
            this.redPacket = redPacket;
        }

        public void setRegistration(Registration registration) {
            this.registration = registration;
        }

        public void setVoiceInput(VoiceInput voiceInput) {
            this.voiceInput = voiceInput;
        }

        public void setVoip(Voip voip) {
            this.voip = voip;
        }

        public void setWork(Work work) {
            this.work = work;
        }
    }

    /**
     * Maps the JSON key file_transfer_robot_id and is reached through the features key "file".
     */
    public class FileTransferHelper {
        @SerializedName("file_transfer_robot_id")
        private String robotId;

        public String getRobotId() {
            return robotId;
        }

        public void setRobotId(String robotId) {
            this.robotId = robotId;
        }
    }

    public class Group {
        @SerializedName("group_invite_robot_id")
        private String robotId;

        /**
         * Returns the value parsed from group_invite_robot_id. Only the accessor name differs from
         * the JSON key.
         */
        public String getApprovalRobotId() {
            return robotId;
        }

        public void setApprovalRobotId(String robotId) {
            this.robotId = robotId;
        }
    }

    /**
     * Pairs the work feature flag with a URL, which the Features constructor sets to "".
     */
    public class Work {
        private boolean enable;
        private String url;

        public boolean getEnable() {
            return enable;
        }

        public String getUrl() {
            return url;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Voip and the classes after it up to Emoticon share one shape: a single boolean enable,
     * parsed from the JSON key "enable". Its Java default is false when nothing sets it.
     */
    public class Voip {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class VoiceInput {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class RedPacket {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Registration {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Pin {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Organization {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Location {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Friend {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Emoticon {
        private boolean enable;

        public boolean getEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public class Call {
        private boolean enable;
        /**
         * The JSON key is visitor_enable, the field name itself, while the accessors use camel
         * case.
         */
        private boolean visitor_enable;

        public boolean getEnable() {
            return enable;
        }

        public boolean getVisitorEnable() {
            return visitor_enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setVisitorEnable(boolean visitorEnable) {
            this.visitor_enable = visitorEnable;
        }
    }
}

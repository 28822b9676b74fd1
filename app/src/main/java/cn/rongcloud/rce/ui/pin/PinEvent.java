/*
 * Nested payload classes, one for each kind of pin notification, that carry just the data a
 * receiver of that notification reads. Most hold a single pin uid. PinConfirmAllEvent holds a list
 * of uids, PinSentEvent holds a message info, and PinAttachEvent and PinFileCopyEvent hold integer
 * progress or state. PinUserInfoChangeEvent carries nothing, so its type alone is the signal.
 */
package cn.rongcloud.rce.ui.pin;

import cn.rongcloud.rce.lib.model.PinMessageInfo;

import java.util.List;

public class PinEvent {
    public static class PinMessageInfoEvent {
        private String pinUid;

        public PinMessageInfoEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    /**
     * Carries the uids of several pins in one event instead of one event per pin.
     */
    public static class PinConfirmAllEvent {
        private List<String> pinUids;

        public PinConfirmAllEvent(List<String> pinUids) {
            this.pinUids = pinUids;
        }

        public List<String> getPinUids() {
            return pinUids;
        }
    }

    public static class PinSentEvent {
        /**
         * 需要获取的pin消息
         */
        private PinMessageInfo pinMessageInfo;
        public PinSentEvent(PinMessageInfo pinMessageInfo) {
            this.pinMessageInfo = pinMessageInfo;
        }

        public PinMessageInfo getPinMessageInfo() {
            return pinMessageInfo;
        }
    }


    public static class PinCancelEvent {
        private String pinUid;

        public PinCancelEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    public static class PinDeleteEvent {
        private String pinUid;

        public PinDeleteEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    public static class PinCommentChangeEvent {
        private String pinUid;

        public PinCommentChangeEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    /**
     * Has no constructor, so progress and state stay 0 until their setters are called, and the
     * object can be updated and reused.
     */
    public static class PinAttachEvent {
        private int progress;
        private int state;

        public int getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }


        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * The state is given at construction but can be changed afterwards through setState.
     */
    public static class PinFileCopyEvent {
        private int state;

        public PinFileCopyEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }


    /**
     * Has no fields; receiving an instance is itself the whole message.
     */
    public static class PinUserInfoChangeEvent {
    }

}

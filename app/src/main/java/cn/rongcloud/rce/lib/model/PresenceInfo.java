/*
 * Carries a presence result: a list of DatasEntity entries plus an integer duration. Each entry
 * has a target id, title, value, update time and type. Both classes only store and return what
 * their setters receive.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

public class PresenceInfo {

    private List<DatasEntity> datas;
    private int duration;

    public void setDatas(List<DatasEntity> datas) {
        this.datas = datas;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<DatasEntity> getDatas() {
        return datas;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Static nested class, so entries can be created without a PresenceInfo instance.
     */
    public static class DatasEntity {

        private String targetId;
        private String title;
        private String value;
        private long updateDt;
        private int type;

        /**
         * Being private, the type accessors can be called only from code inside PresenceInfo.
         * Outside code can neither read nor set type.
         */
        private int getType() {
            return type;
        }

        private void setType(int type) {
            this.type = type;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getTitle() {
            return title;
        }

        public long getUpdateDt() {
            return updateDt;
        }

        public String getValue() {
            return value;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUpdateDt(long updateDt) {
            this.updateDt = updateDt;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}

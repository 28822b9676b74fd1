/*
 * A plain mutable holder: type and status start as null and both times start at zero until the
 * setters fill them, and nothing here checks or links the values.
 */
package cn.rongcloud.rce.lib.calllog;

/**
 * One call of a call log entry: its kind, outcome, start and length.
 */
public class CallLogDetailInfo {
    private CallType type;
    private CallStatus status;
    private long startTime;
    private long duration;

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}

package cn.rongcloud.rce.lib.model;

import java.util.List;

/**
 * One page of a PIN box, from the server or, when that fails, from the local store.
 */
public class PinMessageBoxInfo {
    private List<PinMessageInfo> pinMessageInfos;
    private int count;
    private int totalCount;
    private int offset;
    private boolean fromServer;

    public List<PinMessageInfo> getPinMessageInfos() {
        return pinMessageInfos;
    }

    public void setPinMessageInfos(List<PinMessageInfo> pinMessageInfos) {
        this.pinMessageInfos = pinMessageInfos;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
}

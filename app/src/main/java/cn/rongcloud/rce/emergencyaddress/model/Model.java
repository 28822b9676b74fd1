/*
 * Wraps an int code, a tip string and an RModel payload. The fields are package-private, so code
 * in the same package can read them without the accessors.
 */
package cn.rongcloud.rce.emergencyaddress.model;

public class Model {

    int code;
    RModel data;
    String tip;

    public int getCode() {
        return code;
    }

    public RModel getData() {
        return data;
    }

    public String getTip() {
        return tip;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(RModel data) {
        this.data = data;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}

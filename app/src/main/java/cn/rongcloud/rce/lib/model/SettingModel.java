/*
 * Holds one setting as three strings: its type, value and extra data. The no-argument constructor
 * leaves all three null, and the three-argument constructor sets them in that order.
 */
package cn.rongcloud.rce.lib.model;

public class SettingModel {
	/**
	 * The fields have package access, so other classes in this package can read or write them
	 * without going through the accessors.
	 */
	String settingType;
	String value;
	String extra;
	public SettingModel() {
	}
	
	public SettingModel(String settingType,String value,String extra) {
		this.settingType=settingType;
		this.value=value;
		this.extra=extra;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getSettingType() {
		return settingType;
	}

	public void setSettingType(String settingType) {
		this.settingType = settingType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
}

package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * The logged-in account: IM id and password (saved by loginMsg, replayed on reconnect).
 */
public class ChaterInfo {

	private String imid;
	private String pwd;
	private String nickName;
	private String headerUrl;

	public ChaterInfo(String imid, String pwd, String nickName, String headerUrl) {
		this.imid = imid;
		this.pwd = pwd;
		this.nickName = nickName;
		this.headerUrl = headerUrl;
	}

	public String getImid() { return imid; }
	public String getPwd() { return pwd; }
	public String getNickName() { return nickName; }
	public String getHeaderUrl() { return headerUrl; }
}

/*
 * Plain holder for an attachment's name, local path and server name, and for the voice length and
 * coordinates; it contains no logic.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * The file part of a received message: fileType 0 image, 1 voice, 2 location, 3 file.
 */
public class FileBaseBean {

	private String fileName;
	private String filePath;
	private String serverUrl;
	/**
	 * Any int can be set here; the class does not check it against the four listed codes.
	 */
	private int fileType;
	private int voiceTime;
	private double latitude;
	private double longitude;
	private String extraInfo;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
	public int getFileType() { return fileType; }
	public void setFileType(int fileType) { this.fileType = fileType; }
	public int getVoiceTime() { return voiceTime; }
	public void setVoiceTime(int voiceTime) { this.voiceTime = voiceTime; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getExtraInfo() { return extraInfo; }
	public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
}

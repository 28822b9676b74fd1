/*
 * Holds FTP upload settings (login, password, server address and port, target folder, and a
 * permission string for directories it creates) and serializes them two ways: as an Android Parcel
 * and as a Data stream. Both formats write the six fields in the same order, and each reader must
 * consume them in exactly the order its writer produced them.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FTPUploadingConfig implements Parcelable {
	private String login;
	private String password;
	private String serverAddress;
	private int    serverPort;
	private String serverFolder;
	private String createdDirectoriesPermissions;

	public FTPUploadingConfig() {};

	/**
	 * The read order must mirror writeToParcel field for field. Swapping serverAddress and
	 * serverFolder, for example, would silently exchange their values.
	 */
	protected FTPUploadingConfig(Parcel parcel) {
		login = parcel.readString();
		password = parcel.readString();
		serverAddress = parcel.readString();
		serverPort = parcel.readInt();
		serverFolder = parcel.readString();
		createdDirectoriesPermissions = parcel.readString();
	}

	/**
	 * Each string is read as a 2-byte length followed by modified UTF-8, and the port as a 4-byte
	 * big-endian int. A truncated stream throws EOFException.
	 */
	public static FTPUploadingConfig read(DataInputStream input) throws IOException {
		FTPUploadingConfig config = new FTPUploadingConfig();
		config.login = input.readUTF();
		config.password = input.readUTF();
		config.serverAddress = input.readUTF();
		config.serverPort = input.readInt();
		config.serverFolder = input.readUTF();
		config.createdDirectoriesPermissions = input.readUTF();

		return config;
	}

	/**
	 * Parcelable requires this static field to rebuild instances from a Parcel.
	 */
	public static final Creator<FTPUploadingConfig> CREATOR = new Creator<FTPUploadingConfig>() {
		@Override
		public FTPUploadingConfig createFromParcel(Parcel in) {
			return new FTPUploadingConfig(in);
		}

		@Override
		public FTPUploadingConfig[] newArray(int size) {
			return new FTPUploadingConfig[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCreatedDirectoriesPermissions() {
		return createdDirectoriesPermissions;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerFolder() {
		return serverFolder;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setCreatedDirectoriesPermissions(String value) {
		createdDirectoriesPermissions = value;
	}

	public void setLogin(String value) {
		login = value;
	}

	public void setPassword(String value) {
		password = value;
	}

	public void setServerAddress(String value) {
		serverAddress = value;
	}

	public void setServerFolder(String value) {
		serverFolder = value;
	}

	public void setServerPort(int value) {
		serverPort = value;
	}

	/**
	 * writeUTF throws NullPointerException for a null string, so all five strings must be set
	 * first; the no-arg constructor leaves them null. A string whose encoding exceeds 65535 bytes
	 * throws UTFDataFormatException. For example, login "ab" becomes 00 02 61 62.
	 */
	public void write(DataOutputStream output) throws IOException {
		output.writeUTF(login);
		output.writeUTF(password);
		output.writeUTF(serverAddress);
		output.writeInt(serverPort);
		output.writeUTF(serverFolder);
		output.writeUTF(createdDirectoriesPermissions);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(login);
		dest.writeString(password);
		dest.writeString(serverAddress);
		dest.writeInt(serverPort);
		dest.writeString(serverFolder);
		dest.writeString(createdDirectoriesPermissions);
	}
}

/*
 * Plain holder for one country row: its display name, the zip value returned on selection, and the
 * first-letter string that CountryAdapter groups and indexes rows by.
 */
package cn.rongcloud.rce.ui.register;

public class CountryZipModel {

	private String countryName;
	private String zipCode;
	private String firstChar;

	public String getCountryName() {
		return countryName;
	}

	public String getFirstChar() {
		return firstChar;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setFirstChar(String firstChar) {
		this.firstChar = firstChar;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

}

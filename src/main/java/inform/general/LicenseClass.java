package inform.general;

import java.io.Serializable;
import java.util.Date;

/**
 * Save this file in a resolvable place.<br/>
 * This file should work on Windows and on unix.<br/>
 * The serialized file will be read after a decryption process.
 * 
 */
public class LicenseClass implements Serializable {
	
	public static final long serialVersionUID = -4477422311745930897L;
	
	public enum LicenseType { INFO_BASE, INFO_RM, INFO_SQL, CREATOR };

	private String licenseHolder;
	private Date endOfLicense;
	private LicenseType licensedType;
	
	/**
	 * @return String, holder's name
	 */
	public String getLicenseHolder() {
		return licenseHolder;
	}
	
	/**
	 * @param licenseHolder holder's name
	 */
	public void setLicenseHolder(String licenseHolder) {
		this.licenseHolder = licenseHolder;
	}
	
	/**
	 * @return holder's end of license
	 */
	public Date getEndOfLicense() {
		return endOfLicense;
	}
	
	/**
	 * @param endOfLicense holder's end of license
	 */
	public void setEndOfLicense(Date endOfLicense) {
		this.endOfLicense = endOfLicense;
	}
	
	/**
	 * @return type of license, as defined as Enum
	 */
	public LicenseType getLicensedType() {
		return licensedType;
	}
	
	/**
	 * @param licensedType type of license, as defined as Enum
	 */
	public void setLicensedType(LicenseType licensedType) {
		this.licensedType = licensedType;
	}

}

package inform.general;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows to verify the INFORM license.
 * This class serves two needs:<br/>
 *   a) on construction it reads the license file and can return a greeting string
 *     informing the caller about the holder's name and the license end.<br/> 
 *   b) it creates a new license info file via generateLicenseFile().<br/> 
 */
public class LicenseVerification {
	
	private static final Logger logger = LogManager.getLogger(LicenseVerification.class);
	private static final String LICENSE_FILENAME = "info_base.lic";
	/** classes that may occur in a serialized license */
	private static final String LICENSE_CLASS_PATTERN =
			"inform.general.LicenseClass;inform.general.LicenseClass$LicenseType;java.lang.Enum;java.util.Date;!*";
	private static String decKey = "KEY_HERE";
	private LicenseClass lic = null;
	
	/**
	 * Reads the encrypted license file.<br/>
	 */
	public LicenseVerification() {
			// read the file
			try (FileInputStream fis = new FileInputStream(LICENSE_FILENAME);
					CipherInputStream cis = new CipherInputStream(fis, getCipher(false));
					ObjectInputStream ois = new ObjectInputStream(cis);
					) {
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(LICENSE_CLASS_PATTERN));
				lic = (LicenseClass) ois.readObject();
			} catch (Exception e) {
				Util.logException(logger, e);
			}
	}
	
	/**
	 * Creates the DES cipher used for the license file.
	 * @param encrypt encrypt boolean 
	 * @return Cipher
	 * @throws NoSuchAlgorithmException some Cipher exceptions
	 * @throws NoSuchPaddingException some Cipher exceptions
	 * @throws InvalidKeyException some Cipher exceptions
	 */
	private static Cipher getCipher(boolean encrypt) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		
		Cipher cipher = Cipher.getInstance("DES");
		Key key = new SecretKeySpec(decKey.getBytes(StandardCharsets.UTF_8), "DES");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		
		return cipher;
	}
	
	/**
	 * Create license info file with values deemed necessary<br/>
	 * <li/> licence period in days<br/>
	 * <li/> name of this license holder<br/>
	 * @throws ExecutionNotSuccessfulException if anything goes wrong
	 */
	public static void generateLicenseFile() throws ExecutionNotSuccessfulException {
		
		LicenseClass lic = new LicenseClass();
		lic.setLicensedType(LicenseClass.LicenseType.INFO_RM);
		lic.setLicenseHolder(GL.readLine("License holder             : "));
		
		Calendar cal = Calendar.getInstance();
		String validity = GL.readLine("Validity (default 90 days) : ");
		int validDays = 90;
		try {
			validDays = Integer.parseInt(validity);
		} catch (NumberFormatException nfe) {
			Util.logException(logger, nfe);
		}
		cal.setTime(new Date());
		cal.add(Calendar.DATE, validDays);
		if (validDays == 0) {
			lic.setEndOfLicense(null);
		} else {
			lic.setEndOfLicense(cal.getTime());
		}
		GL.throwExceptionOnFalse(createLicenseFile(lic));
		
		Exit.normal();
	}
	
	
	/**
	 * Save LicenseClass to file.
	 * @param license LicenseClass
	 * @return bool success
	 */
	private static boolean createLicenseFile(LicenseClass license) {
		// write the file
		try (FileOutputStream fos = new FileOutputStream(LICENSE_FILENAME+".NEW");
				CipherOutputStream cos = new CipherOutputStream(fos, getCipher(true));
				ObjectOutputStream oos = new ObjectOutputStream(cos);
					) {
			oos.writeObject(license);
			logger.info("New license file created.");
			return true;
		} catch (Exception e) {
			Util.logException(logger, e);
			return false;
		} 		
	}
	
	/**
	 * Checks whether a license was read and has not expired.
	 * @return bool 
	 */
	public boolean isValid() {
		if (lic != null && lic.getEndOfLicense() != null && getEndOfLicense().getTime() < (new Date()).getTime()) {
			return false;
		}
		return (lic != null);
	}
	

	/**
	 * @return name of license holder
	 */
	public String getLicenseHolder() {
		return lic.getLicenseHolder();
	}
	
	
	/**
	 * @return time of license holder license end
	 */
	public Date getEndOfLicense() {
		return lic.getEndOfLicense();
	}


	/**
	 * @return static value
	 */
	public String getLicenseFilename() {
		return LICENSE_FILENAME;
	}
	
	
	/**
	 * @return type of license
	 */
	public LicenseClass.LicenseType getLicenseType() {
		return lic.getLicensedType();
	}
	
	
	/**
	 * @return Greeting string for the License holder.
	 */
	public String getGreeting() {
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		
		String ret ="License holder: " + lic.getLicenseHolder();
		
		if (lic.getEndOfLicense() != null) {
			ret += "\nLicense type: Limited, valid till: " + df.format(lic.getEndOfLicense());
		}
		ret = ret.concat("\n");
		
		return ret;
	}

}

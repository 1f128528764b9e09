/*
 * Holds the set of licensed function bits as static state. init reads License-1, License-2 and so
 * on from config, checks each code with RSA against every license type, and ORs in the function
 * bits of each valid, unexpired license. The add, update and remove methods save the changed
 * config in a transaction and then rerun init, so functions and licenses are always rebuilt from
 * the saved list.
 */
package jp.co.eldalio.pi;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

public class LicenseManager {

	/**
	 * LicenseのConfigキー
	 */
	public static final String KEY_LICENSE = "License-";
	
	private static Cipher CIPHER;
	
	private static KeyFactory FACTORY;
	
	
	static {
		try {
			CIPHER = Cipher.getInstance("RSA");
			FACTORY = KeyFactory.getInstance("RSA");
		} catch (Exception e) {
		}
	}

	
	private LicenseManager() {}
	
	private static final String PUBLIC_EXPONENT = "65537";
	
	private static List<License> licenses = null;
	
	/** 有効機能コード */
	private static int functions = 0;
	
	public static final synchronized void init(MapParams params) {
		functions = 0;
		licenses = new ArrayList<>();
		if(SysRuntime.isDevelopmentMode()){
			// In development mode every function bit is set before any license is read.
			functions |= 0xFFFFFFFF;
		}
		long currentTime = System.currentTimeMillis();
		int i = 1;
		// Numbering must have no gaps: reading stops at the first missing key, so License-3 is
		// ignored when License-2 is absent.
		while(true) {
			String licenseCode = params.getString(KEY_LICENSE + i);
			if(licenseCode == null) {
				break;
			}
			License license = createLicense(i, licenseCode, SysRuntime.getNode().getMacAddress());
			licenses.add(license);
			Date expiration = license.getExpirationDate();
			// 有効期限切れのライセンスは機能に加えない
			if(expiration == null || currentTime <= expiration.getTime()) {
				LicenseType licenseType = license.getLicenseType();
				functions |= licenseType.getFunction();
			}
			i++;
		}
	}
	
	public static List<License> getLicenses(){
		return licenses;
	}
	
	public static synchronized void addLicense(String licenseCode) throws Exception {
		DatabaseManager.callInTransaction(()->{
			MapParams conf = SysRuntime.getConfig();
			// The code is appended after the last existing number, e.g. with two licenses it is
			// stored as License-3.
			conf.setString(KEY_LICENSE + (licenses.size()+1), licenseCode);
			SystemDao.saveConfig(conf);
			init(conf);
			return null;
		});
	}
	
	public static synchronized void updateLicense(int licenseNo, String licenseCode)  throws Exception {
		DatabaseManager.callInTransaction(()->{
			MapParams conf = SysRuntime.getConfig();
			conf.setString(KEY_LICENSE + (licenseNo), licenseCode);
			SystemDao.saveConfig(conf);
			init(conf);
			return null;
		});
	}
	
	public static synchronized void removeLicense(int licenseNo)  throws Exception {
		DatabaseManager.callInTransaction(()->{
			// licenseNo is 1-based; the remaining codes are renumbered from 1, and the last key,
			// now surplus, is removed so that init stops at the right place.
			licenses.remove(licenseNo-1);
			MapParams conf = SysRuntime.getConfig();
			for(int i=0;i<licenses.size();i++){
				conf.setString(KEY_LICENSE + (i+1), licenses.get(i).getLicenseCode());	
			}
			conf.remove(KEY_LICENSE + (licenses.size()+1));
			SystemDao.saveConfig(conf);
			init(conf);
			return null;
		});
	}
	
	
	public static int getFunctionCode() {
		return functions;
	}
	
	public static boolean isValidFunction(int functionCode){
		// Code 0, the free function, is always allowed; any other code passes when it shares a bit
		// with functions, e.g. functions 2049 and FUNC_CRAWLER 2048 gives true.
		if(0 == functionCode){
			return true;
		}
		return ((functions & functionCode) != 0);
	}
	
	
	/**
	 * Tries each license type that has a modulus until one decrypts the code to text whose second
	 * colon-separated field equals this node's MAC address; when no type matches, the result is
	 * Wrong.
	 */
	private static License createLicense(int no, String licenseCode, byte[] macAddress)  {
		LicenseType licenseType = LicenseType.Wrong;
		Date expirationDate = null;
		for(LicenseType ltype : LicenseType.values()) {
			if(ltype.getModulus() == null) {
				continue;
			}
			byte[] licenseBytes = Base64.getDecoder().decode(licenseCode);
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(ltype.getModulus()), new BigInteger(PUBLIC_EXPONENT));
			try {
				CIPHER.init(Cipher.DECRYPT_MODE, FACTORY.generatePublic(spec));
				String[] codePair = (new String(CIPHER.doFinal(licenseBytes))).split(":");
				if(codePair.length>=3) {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
					// The third field is read as a date, and the time 235959 is appended so that
					// the license stays valid until the end of that day.
					expirationDate = fmt.parse(codePair[2] + "235959");
				}
				if(BytesUtils.toHexString(macAddress, "-").equalsIgnoreCase(codePair[1])) {
					licenseType = ltype;
					break;
				}
			} catch(Exception e) {
			}
		}
		License license = new License(no, licenseType, licenseCode, expirationDate);
		return license;
	}
	
	@SuppressWarnings("unused")
	private static LicenseType checkType(String licenseCode, byte[] macAddress) {
		return LicenseType.Wrong;
	}

}

package com.lormerex.hsm;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Reads the HSM configuration file
 */
class HSMProperty {

	/**
	 * Get the HSM type from the configuration file
	 * 
	 * param: path : configuration file path (HSMName=LunaHSM)
	 * 
	 * return: HSM name, null if the file cannot be read or has no HSMName
	 */
	public String getHSMName(String path) {
		Properties prop = new Properties();
		try (FileInputStream fis = new FileInputStream(path)) {
			prop.load(fis);
		} catch (Exception e) {
			System.out.println("Exception reading HSM property file - " + e.getMessage());
			return null;
		}
		return prop.getProperty("HSMName");
	}
}

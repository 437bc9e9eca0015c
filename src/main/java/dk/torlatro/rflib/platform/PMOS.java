package dk.torlatro.rflib.platform;

import android.os.Build;

public class PMOS {

	// Android API level of the device
	public static int API_LEVEL;
		
	/**
	 * API_LEVEL reads 0 until this runs.
	 */
	public static void determineAPI() {
			
		// check sdk version and set api level 
		API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	}
		
	/**
	 * True only when the product name is exactly "sdk"; a null product gives false.
	 */
	public static boolean isEmulator() {
		String product = Build.PRODUCT;
		if ("sdk".equals(product)) {
			return true;
		}
		return false;
	}	
	
}

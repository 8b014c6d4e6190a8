/*
 * USB generation codes: 0 unknown, 1 for USB 2.0, 2 for 3.0.
 */
package tv.solvinia.formulerlib.config;

public class USBType {

	    	public static final int UNKNOWN			= 0;
	        public static final int USB20  = 1;
	        public static final int USB30  = 2;
	    }

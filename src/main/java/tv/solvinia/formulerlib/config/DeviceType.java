/*
 * Integer codes for the kind of storage device, with UNKNOWN as 0.
 */
package tv.solvinia.formulerlib.config;

public class DeviceType {
	public static final int UNKNOWN = 0;
	public static final int USB = 1;
	public static final int SDCARD = 2;
	public static final int ESATA = 3;
	public static final int NETWORK = 4;
}

/*
 * Integer codes for the network link: Ethernet 0, Wi-Fi 1, automatic 2.
 */
package tv.solvinia.formulerlib.config;

public class TConnection {
	public static final int ETHERNET = 0;
	public static final int WIFI = 1;
	public static final int AUTO = 2;
}

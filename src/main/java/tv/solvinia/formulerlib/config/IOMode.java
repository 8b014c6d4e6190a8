/*
 * Integer codes for a storage access mode: unknown, read-only or read-write.
 */
package tv.solvinia.formulerlib.config;

public class IOMode {
	public static final int UNKNOWN = 0;
	public static final int RO = 1;
	public static final int RW = 2;
}

/*
 * Integer codes for the stage of a blind scan. Values 1 and 2 are vertical and horizontal, 3 to 6
 * are their LO/HI variants, 0 is none and 7 is undefined.
 */
package tv.solvinia.formulerlib.config;

public class TBlindScanState {
	public static final int H_SCAN_NONE = 0x00;
	public static final int H_SCAN_VERTICAL = 0x01;
	public static final int H_SCAN_HORIZONTAL = 0x02;
	public static final int H_SCAN_VERTICAL_LO = 0x03;
	public static final int H_SCAN_VERTICAL_HI = 0x04;
	public static final int H_SCAN_HORIZONTAL_LO = 0x05;
	public static final int H_SCAN_HORIZONTAL_HI = 0x06;
	public static final int H_SCAN_UNDEF = 0x07;
}

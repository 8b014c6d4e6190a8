/*
 * Integer ids for daylight-saving rule sets, one per region, numbered 0x00 to 0x1d with no gaps.
 * Each TDaylightSavingZone preset passes one of these as its zone value.
 */
package tv.solvinia.formulerlib.config;

public class TDaylightSaving {
	/**
	 * OFF is id 0. TDaylightSavingZone uses it for both its OFF and NONE presets.
	 */
	public static final int DAYLIGHT_OFF		= 0x00;
	public static final int DAYLIGHT_EGYPT 		= 0x01;
	public static final int DAYLIGHT_NAMIBIA 	= 0x02;
	public static final int DAYLIGHT_UKRAINE 	= 0x03;
	public static final int DAYLIGHT_RUSSIA		= 0x04;
	public static final int DAYLIGHT_IRAQ		= 0x05;
	public static final int DAYLIGHT_JORDAN		= 0x06;
	public static final int DAYLIGHT_LEBANON_KYRGYZSTAN	= 0x07;
	public static final int DAYLIGHT_MONGOLIA	= 0x08;
	public static final int DAYLIGHT_PALESTINIAN_REGIONS	= 0x09;
	public static final int DAYLIGHT_SYRIA		= 0x0a;
	public static final int DAYLIGHT_TURKEY		= 0x0b;
	public static final int DAYLIGHT_AUSTRALIA	= 0x0c;
	public static final int DAYLIGHT_AUSTRALIA_TASMANIA	= 0x0d;
	public static final int DAYLIGHT_NEWZEALAND	= 0x0e;
	public static final int DAYLIGHT_TONGA		= 0x0f;
	public static final int DAYLIGHT_EUROPE		= 0x10;
	public static final int DAYLIGHT_NORTH_AMERICA	= 0x11;
	public static final int DAYLIGHT_CUBA		= 0x12;
	public static final int DAYLIGHT_GREENLAND	= 0x13;
	public static final int DAYLIGHT_GUATEMALA	= 0x14;
	public static final int DAYLIGHT_HONDURAS	= 0x15;
	public static final int DAYLIGHT_MEXICO		= 0x16;
	public static final int DAYLIGHT_NICARAGUA	= 0x17;
	public static final int DAYLIGHT_BRAZIL		= 0x18;
	public static final int DAYLIGHT_CHILE		= 0x19;
	public static final int DAYLIGHT_FALKLANDS	= 0x1a;
	public static final int DAYLIGHT_PARAGUAY	= 0x1b;
	public static final int DAYLIGHT_ISRAEL		= 0x1c;
	public static final int DAYLIGHT_IRAN		= 0x1d;

	/**
	 * N_DAYLIGHT = 0x1e = 30, one past IRAN 0x1d and equal to the number of rule sets. Every id
	 * above satisfies 0 <= id < N_DAYLIGHT.
	 */
	public static final int N_DAYLIGHT = 0x1e;

}

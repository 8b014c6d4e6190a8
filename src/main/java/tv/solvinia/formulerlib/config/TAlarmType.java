/*
 * Integer codes 0 to 6 for alarm actions: play, recording, the series-recording variants and
 * delete.
 */
package tv.solvinia.formulerlib.config;

public class TAlarmType {
	public static final int Alarm_Play = 0;
	public static final int Alarm_Recording = 1;
	public static final int Alarm_Series_Recording = 2;
	public static final int Alarm_Series_Recording_Off = 3;
	public static final int Alarm_Series_Recording_On = 4;
	public static final int Alarm_Series_Recording_Close = 5;
	public static final int Alarm_Delete = 6;
}

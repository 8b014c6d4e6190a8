/*
 * Day codes with 0 for none, then Monday as 1 through Sunday as 7, matching
 * java.time.DayOfWeek.getValue() but not java.util.Calendar.
 */
package tv.solvinia.formulerlib.config;

public class TWeekDays {
    public static final int WD_None								= 0;
    public static final int WD_Mon								= 1;
    public static final int WD_Tue								= 2;
    public static final int WD_Wed								= 3;
    public static final int WD_Thu								= 4;
    public static final int WD_Fri								= 5;
    public static final int WD_Sat								= 6;
    public static final int WD_Sun								= 7;
}

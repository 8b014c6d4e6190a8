/*
 * Week-of-month codes 0 to 5; their numbers overlap TWeekDays, so an int alone does not say which
 * set it came from.
 */
package tv.solvinia.formulerlib.config;

public class TUseWeekDays {
	public static final int	WD_Day								= 0;
	public static final int	WD_First								= 1;	// 첫째주
	public static final int	WD_Second							= 2;	// 둘째주
	public static final int	WD_Third								= 3;	// 셋째주
	public static final int	WD_Fourth							= 4;	// 넷째주
	public static final int	WD_Last								= 5;	// 마지막주
}

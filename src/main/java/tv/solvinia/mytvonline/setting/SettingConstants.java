/*
 * Fixed option lists for settings, with the retry defaults chosen by index.
 */
package tv.solvinia.mytvonline.setting;

public class SettingConstants {
    public static final int[]          OSD_TIMEOUT_VALUES     = new int[] { 0, 1, 2, 3, 5, 10, 20 };
    public static final String[]       BUFFER_TIME_VALUES     = new String[]{"0", "0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    public static final int[]          EPG_OFFSET_VALUES      = new int[]{ -600, -530, -500, -430, -400, -330, -300, -230, -200, -130, -100, -30, 0, 30, 100, 130, 200, 230, 300, 330, 400, 430, 500, 530, 600 };
    public static final int[]          RETRY_INTERVAL_SEC     = new int[] { 2, 5, 10 };
    /**
     * Index 1 of {2, 5, 10}, which is 5; reordering the array changes the default.
     */
    public static final int            RETRY_INTERVAL_SEC_DEFAULT = RETRY_INTERVAL_SEC[1];
    public static final int[]          RETRY_COUNT            = new int[] { 1, 5, -1 };
    /**
     * Index 1 of {1, 5, -1}, which is 5.
     */
    public static final int            RETRY_COUNT_DEFAULT    = RETRY_COUNT[1];
}

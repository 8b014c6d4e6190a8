/*
 * Integer command codes for the watchdog, with zero meaning no command.
 */
package tv.solvinia.formulerlib.config;

public class TMolWatchDogCommand
{
  // watchdog command type
  public static final int OTT_WDT_CMD_NONE = 0;
  public static final int OTT_WDT_CMD_MOL_RESTART = 1;
  public static final int OTT_WDT_CMD_STB_REBOOT = 2;
  public static final int OTT_WDT_CMD_CUTOFF = 3; 
}

/*
 * Integer standby modes: normal, deep, or reboot.
 */
package tv.solvinia.formulerlib.config;

public class TStandbyMode
{
  public static final int STANDBY_Normal = 0;
  public static final int STANDBY_Deep = 1;
  public static final int STANDBY_Reboot = 2;
}

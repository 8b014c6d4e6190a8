/*
 * Integer codes choosing the service search mode, from automatic scanning through fast scan.
 */
package tv.solvinia.formulerlib.config;

public class TServiceSearchMode
{
  public static final int SERVICE_SEARCH_MODE_AUTO = 0;
  public static final int SERVICE_SEARCH_MODE_MANUAL = 1;
  public static final int SERVICE_SEARCH_MODE_BLIND = 2;
  public static final int SERVICE_SEARCH_MODE_ADVENCED = 3;
  public static final int SERVICE_SEARCH_MODE_FAST_SCAN = 4;
}

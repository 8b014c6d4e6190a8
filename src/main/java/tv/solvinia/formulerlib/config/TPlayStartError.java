/*
 * Integer reasons for a playback start failure.
 */
package tv.solvinia.formulerlib.config;

public class TPlayStartError
{
  public static final int PLAYSTARTERR_NoCard = 0;
  public static final int PLAYSTARTERR_InvalidMAC = 1;
}

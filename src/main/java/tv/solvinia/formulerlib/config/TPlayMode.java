/*
 * Integer codes for the current playback mode, with 0 meaning nothing is playing.
 */
package tv.solvinia.formulerlib.config;

public class TPlayMode
{
  public static final int PLAYMODE_None = 0;
  public static final int PLAYMODE_FilePlaying = 1;
  public static final int PLAYMODE_TempPlaying = 2;
  public static final int PLAYMODE_RecPlaying = 3;
  public static final int PLAYMODE_Mp3 = 4;
  public static final int PLAYMODE_KeyWaiting = 5;
}

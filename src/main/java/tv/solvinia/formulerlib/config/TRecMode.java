/*
 * Integer codes for the current recording mode, with 0 meaning no recording.
 */
package tv.solvinia.formulerlib.config;

public class TRecMode
{
  public static final int RECMODE_None = 0;
  public static final int RECMODE_Recording = 1;
  public static final int RECMODE_TempRecording = 2;
  public static final int RECMODE_CopyRecording = 3;
  public static final int RECMODE_KeyWaiting = 4;
}

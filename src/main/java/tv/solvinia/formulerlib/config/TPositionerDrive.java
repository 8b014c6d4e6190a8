/*
 * Positioner drive directions, with Stop (1) sitting between East (0) and West (2).
 */
package tv.solvinia.formulerlib.config;

public class TPositionerDrive
{
  public static final int POSITIONER_Drive_East = 0;
  public static final int POSITIONER_Drive_Stop = 1;
  public static final int POSITIONER_Drive_West = 2;
}

/*
 * Integer answers to whether a service change may proceed, where 0 allows it and each other value
 * names the blocking reason.
 */
package tv.solvinia.formulerlib.config;

public class TServiceChangeable
{
  /**
   * Only this value permits the change; every nonzero code blocks it.
   */
  public static final int ServiceChangeable_Ok = 0;
  public static final int ServiceChangeable_CiRecording = 1;
  public static final int ServiceChangeable_UnableTune = 2;
  public static final int ServiceChangeable_SameService = 3;
  public static final int ServiceChangeable_SameVideoPid = 4;
  public static final int ServiceChangeable_ConaxRecording = 5;
}

/*
 * Integer result codes for a recording request, where 0 means success and each other value names a
 * distinct refusal or failure.
 */
package tv.solvinia.formulerlib.config;

public class TRecError
{
  /**
   * Zero means success, so callers can test for failure with any nonzero value.
   */
  public static final int RECERR_OK = 0;
  public static final int RECERR_ONGOING = 1;
  public static final int RECERR_NOUSB = 2;
  public static final int RECERR_NOSPACE = 3;
  public static final int RECERR_FAIL = 4;
  public static final int RECERR_PREPAREREC = 5;
  public static final int RECERR_FILEPLAYING = 6;
  public static final int RECERR_SAMEPIDREC = 7;
  public static final int RECERR_MAXREC = 8;
  public static final int RECERR_STOP = 9;
}

/*
 * Generic integer error codes, where 0 means success and each nonzero value names a failure
 * category.
 */
package tv.solvinia.formulerlib.config;

public class TTVErrorCode
{
  public static final int OK = 0 ;
  public static final int ERR_COMMON = 1;
  public static final int ERR_INVALID = 2;
  public static final int ERR_MISMATCH = 3;
  public static final int ERR_RESOURCE = 4;
  public static final int ERR_TIMEOUT = 5;
}

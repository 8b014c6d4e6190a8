/*
 * Month numbers from 1 (January) to 12 (December), with 0 reserved for none.
 */
package tv.solvinia.formulerlib.config;

public class TMonth
{
  /**
   * Months here are 1-based, unlike java.util.Calendar where January is 0, so convert before
   * mixing the two.
   */
  public static final int Mon_None = 0;
  public static final int Mon_Jan = 1;
  public static final int Mon_Feb = 2;
  public static final int Mon_Mar = 3;
  public static final int Mon_Apr = 4;
  public static final int Mon_May = 5;
  public static final int Mon_Jun = 6;
  public static final int Mon_Jul = 7;
  public static final int Mon_Aug = 8;
  public static final int Mon_Sep = 9;
  public static final int Mon_Oct = 10;
  public static final int Mon_Nov = 11;
  public static final int Mon_Dec = 12;
}

/*
 * Integer states for a card slot, from empty through inserted, paused and resumed.
 */
package tv.solvinia.formulerlib.config;

public class TSlotStatus
{
  public static final int  SLOT_EMPTY = 0;
  public static final int  SLOT_INIT = 1;
  public static final int  SLOT_INSERTED = 2;
  public static final int  SLOT_PAUSED = 3;
  public static final int  SLOT_RESUME = 4;
}

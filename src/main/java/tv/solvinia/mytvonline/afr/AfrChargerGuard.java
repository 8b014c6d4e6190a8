/*
 * A singleton that, on each call, says whether a cycle should go ahead, skipping one call in every
 * curSkip. The gap between skips shrinks from 13 calls to a floor of 6. A pause longer than 14
 * seconds resets the pattern.
 */
package tv.solvinia.mytvonline.afr;

public enum AfrChargerGuard {
  INSTANCE;

  private long prevCycle;

  private long delay;
  private int curSkip;
  private int count24;
  private int cachedWifiInfo;

  public boolean cycle(double frameRate) {
    long now = System.currentTimeMillis();

    // No cycle for a while: start the skip pattern over.
    if (now - this.prevCycle > 14000) {
      this.prevCycle = now;
      this.count24 = 1;
      this.curSkip = 13;
      this.delay = 0;

      this.cachedWifiInfo = 0;

      return true;
    }

    this.prevCycle = now;

    if (this.delay < 400) {
      this.delay += 40;
    }

    // After a reset, count24 runs from 1 to 13, and the call where it reaches 13 returns false;
    // the next false comes after 12 calls.
    int mod = count24++ % this.curSkip;
    if (mod == 0) {
      this.count24 = 1;
      this.curSkip = Math.max(6, this.curSkip - 1);
      return false;
    }

    return true;
  }
}

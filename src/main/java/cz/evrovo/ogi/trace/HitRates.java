/*
 * Keeps per-target counts of aimed bullets fired and hit, and overall counts of melee bullets
 * ended and hit, each read back as a hit fraction that is NaN while data is lacking.
 */
package cz.evrovo.ogi.trace;

import java.util.HashMap;
import java.util.Map;

public final class HitRates {

  /** [fired, hit], per enemy. */
  private final Map<String, int[]> aimed = new HashMap<>();

  private int meleeHits;
  private int meleeEnded;

  public void aimed(final String target, final boolean hit) {
    var counts = this.aimed.get(target);
    if (counts == null) this.aimed.put(target, counts = new int[2]);

    counts[0]++;
    counts[1] += hit ? 1 : 0;
  }

  public void melee(final boolean hitEnemy) {
    this.meleeHits += hitEnemy ? 1 : 0;
    this.meleeEnded++;
  }

  /** NaN until we have enough to say anything. */
  public double rate(final String target, final int minBullets) {
    final var counts = this.aimed.get(target);
    // Example: 3 hits of 10 fired with minBullets 5 gives 0.3; with only 4 fired it gives NaN.
    return counts == null || counts[0] < minBullets ? Double.NaN : (double) counts[1] / counts[0];
  }

  public double meleeRate() {
    return this.meleeEnded > 0 ? (double) this.meleeHits / this.meleeEnded : Double.NaN;
  }
}

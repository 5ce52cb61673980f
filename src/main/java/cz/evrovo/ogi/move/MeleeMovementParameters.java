package cz.evrovo.ogi.move;

/** The constants of the melee movement score, with {@link #DEFAULT} as the standard set. */
public record MeleeMovementParameters(
    double teammateWeight,
    double distanceExponent,
    double closerExponent,
    boolean closerCountsEnemies,
    double perpendicularWeight,
    double minThreat,
    double maxThreat,
    double historyWeight,
    double keep,
    /** how many candidates the wave scoring shortlists; must be positive */
    int waveCandidates,
    double waveWeight,
    /** floor of the waves' median */
    double minWaveMedian,
    /** pull strength of the teammate roles; zero disables them */
    double teamPull,
    /** pull floor of the helper role */
    double helpDistance,
    /** pull floor of the finishing role; zero disables it */
    double finishDistance,
    /** least own energy for the finishing role */
    double finishEnergy,
    /** pull strength of the finishing role */
    double finishPull) {

  /**
   * Values in component order, e.g. 8 wave candidates, keep 0.9, teamPull 0.5, helpDistance 300,
   * finishDistance 350.
   */
  public static final MeleeMovementParameters DEFAULT = new MeleeMovementParameters(
      3.0, 2.0, 1.0, true, 1.0, 0.5, 2.0, 400, 0.9, 8, 3.0, 0.1, 0.5, 300, 350, 30, 1.0);

  public MeleeMovementParameters {
    // withWaves needs a shortlist of at least one candidate.
    if (waveCandidates < 1) {
      throw new IllegalArgumentException("waveCandidates must be positive: " + waveCandidates);
    }
  }
}

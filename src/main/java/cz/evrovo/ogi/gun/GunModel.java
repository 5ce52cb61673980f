package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;

/**
 * A gun with several aiming methods against one opponent: nearest-neighbour guess factors, a
 * circular prediction, anti-surfer guess factors from several views of real passes, a random aim
 * within an interval, and a mirror aim. The guess-factor or circular gun is picked by its scored
 * hit rate, the mirror gun may take over when it scores better, and the anti-surfer and random
 * guns may replace the choice when the target is hard to hit.
 */
public final class GunModel {

    /**
     * These indices address aims, scores and bullets, and give the bit positions of the mask
     * returned by learn().
     */
    public static final int GUESS_FACTOR = 0;
    public static final int CIRCULAR = 1;
    public static final int ANTI_SURFER = 2;
    public static final int RANDOM = 3;
    public static final int MIRROR = 4;
    public static final int GUNS = 5;

    /** Per anti-surfer view: the value its data is built with, and the event count it reads. */
    private static final int[][] ANTI_SURFER_VIEWS = {{30, 4}, {150, 4}, {0, 4}};

    /** Bullets a gun needs before it may replace the chosen gun. */
    static final double MIN_BULLETS = 30;
    /** Lower bound of the guess-factor bullet hit rate below which the target is hard to hit. */
    static final double HARD_TO_HIT = 0.2;
    /** Normal critical value for the one-sided bullet-rate bound. */
    private static final double HARD_TO_HIT_Z = 1;
    /** Scored tries the mirror gun needs before it can be chosen. */
    static final double MIRROR_MIN_TRIES = 20;

    /** One fired shot as seen at firing time, the aims along with it. */
    public record Shot(String target, long time, double[] features, int direction, double reference,
                       double escape, boolean search, double circularAim, double randomLow,
                       double randomHigh, double randomDraw, double mirrorAim,
                       boolean alone) {
        /** Without the alone flag: the shot counts as alone. */
        public Shot(String target, long time, double[] features, int direction,
                    double reference, double escape, boolean search, double circularAim,
                    double randomLow, double randomHigh, double randomDraw,
                    double mirrorAim) {
            // A shot built without the alone flag counts as alone.
            this(target, time, features, direction, reference, escape, search, circularAim,
                    randomLow, randomHigh, randomDraw, mirrorAim, true);
        }

        /** Without the random and mirror fields. */
        public Shot(String target, long time, double[] features, int direction,
                    double reference, double escape, boolean search, double circularAim) {
            // Chains through the eleven-argument form, so the mirror aim is NaN as well and the
            // alone flag is true.
            this(target, time, features, direction, reference, escape, search, circularAim,
                    Double.NaN, Double.NaN, Double.NaN);
        }

        /** Without the mirror aim. */
        public Shot(String target, long time, double[] features, int direction,
                    double reference, double escape, boolean search, double circularAim,
                    double randomLow, double randomHigh, double randomDraw) {
            this(target, time, features, direction, reference, escape, search, circularAim,
                    randomLow, randomHigh, randomDraw, Double.NaN);
        }
    }

    /** The aims of one shot, one per gun (NaN where a gun has none), and the chosen gun. */
    public record Aim(double guessFactor, double[] aims, int gun) {
        public double aim() {
            // After aim(), the chosen gun's entry is never NaN; the other entries may be.
            return aims[gun];
        }
    }

    /** One resolved pass: whether it was real, its reference and escape, and the interval in which it hits. */
    public record Pass(String target, long time, boolean real, double reference, double escape,
                       boolean hits, double minOffset, double maxOffset) {
    }

    private final GunParameters parameters;
    private final GunData data;
    private final GunData[] antiSurfer = new GunData[ANTI_SURFER_VIEWS.length];
    private final double[] eventAt;
    private final double[] eventWeight;
    /** Per gun: [0] weighted credit, [1] weighted tries. */
    private final double[][] scores = new double[GUNS][2];
    /** Per gun over real passes: [gun][0] credit, [gun][1] tries. */
    private final double[][] bullets = new double[GUNS][2];

    public GunModel(GunParameters parameters) {
        this.parameters = parameters;
        data = new GunData(parameters);
        int events = 0;
        for (int v = 0; v < antiSurfer.length; v++) {
            antiSurfer[v] = new GunData(GunParameters.ANTI_SURFER,
                    ANTI_SURFER_VIEWS[v][0]);
            // The shared scratch buffers hold twice the summed event counts: 2 × (4 + 4 + 4) = 24
            // entries.
            events += 2 * ANTI_SURFER_VIEWS[v][1];
        }
        eventAt = new double[events];
        eventWeight = new double[events];
    }

    public int dataSize() {
        return data.size();
    }

    /** Weighted hit rate of the scored passes of the gun, NaN before any. */
    public double hitRate(int gun) {
        // The weights come from learn(): 1 for real passes and virtualWeight for the others.
        return scores[gun][1] == 0 ? Double.NaN : scores[gun][0] / scores[gun][1];
    }

    /** Hit rate of the gun over real passes, NaN before any. */
    public double bulletHitRate(int gun) {
        return bullets[gun][1] == 0 ? Double.NaN : bullets[gun][0] / bullets[gun][1];
    }

    /** Passes behind {@link #bulletHitRate}. */
    public int bulletTries(int gun) {
        return (int) bullets[gun][1];
    }

    public Aim aim(Shot shot) {
        // The guess-factor and anti-surfer guns only aim on shots that search.
        double gf = shot.search() ? data.bestGuessFactor(shot.features()) : Double.NaN;
        double as = shot.search() ? antiSurferGuessFactor(shot.features()) : Double.NaN;
        double[] aims = new double[GUNS];
        aims[GUESS_FACTOR] = Double.isNaN(gf) ? Double.NaN
                : shot.reference() + shot.direction() * gf * shot.escape();
        aims[CIRCULAR] = shot.circularAim();
        aims[ANTI_SURFER] = Double.isNaN(as) ? Double.NaN
                : shot.reference() + shot.direction() * as * shot.escape();
        // For example, low -0.5, high 1 and draw 0.4 give 0.1. The NaN random fields of older
        // lines make this NaN.
        double randomFactor = shot.randomLow() + shot.randomDraw()
                * (shot.randomHigh() - shot.randomLow());
        aims[RANDOM] = shot.search() ? shot.reference() + shot.direction() * randomFactor * shot.escape()
                : Double.NaN;
        aims[MIRROR] = shot.mirrorAim();
        int gun = choose(aims);
        // This can happen when both the circular and guess-factor aims are NaN, since the
        // guess-factor gun is then chosen.
        if (Double.isNaN(aims[gun])) {
            aims[gun] = shot.reference(); // the chosen gun has no aim, shoot at the reference
        }
        return new Aim(gf, aims, gun);
    }

    /** Soft support of the stored guess factors at a state. */
    public double[] coverage(double[] features, int bins) {
        return data.coverage(features, bins);
    }

    private double antiSurferGuessFactor(double[] features) {
        int n = 0;
        for (int v = 0; v < antiSurfer.length; v++) {
            n = antiSurfer[v].events(features, ANTI_SURFER_VIEWS[v][1], eventAt, eventWeight, n);
        }
        // With no events from any view, there is no anti-surfer aim.
        return n == 0 ? Double.NaN : GunData.densest(eventAt, eventWeight, n);
    }

    /** Peaks of the anti-surfer events for one shot; none when the shot does not search. */
    public double[][] antiSurferPeaks(Shot shot, double minShare, int max, double spacing) {
        if (!shot.search()) {
            return new double[0][];
        }
        int n = 0;
        for (int v = 0; v < antiSurfer.length; v++) {
            n = antiSurfer[v].events(shot.features(), ANTI_SURFER_VIEWS[v][1], eventAt, eventWeight,
                    n);
        }
        return GunData.peaks(eventAt, eventWeight, n, minShare, max, spacing);
    }

    private int choose(double[] aims) {
        double[] gf = scores[GUESS_FACTOR];
        double[] circular = scores[CIRCULAR];
        // If the guess-factor gun has no tries, 0/0 is NaN and the comparison is false. The 1e-9
        // floor gives a circular gun with no tries a rate of 0 rather than a division by zero.
        boolean gfBetter = gf[1] >= parameters.minTries()
                && gf[0] / gf[1] > circular[0] / Math.max(circular[1], 1e-9);
        // The circular gun is chosen unless the guess-factor gun both scores better and has an
        // aim.
        int gun = !Double.isNaN(aims[CIRCULAR]) && (!gfBetter || Double.isNaN(aims[GUESS_FACTOR]))
                ? CIRCULAR : GUESS_FACTOR;
        double[] mirror = scores[MIRROR];
        // The mirror gun takes over only after 20 scored tries and with a strictly higher rate
        // than the current choice.
        if (!Double.isNaN(aims[MIRROR]) && mirror[1] >= MIRROR_MIN_TRIES
                && mirror[0] / mirror[1] > scores[gun][0] / Math.max(scores[gun][1], 1e-9)) {
            gun = MIRROR;
        }
        // Against a hard-to-hit target, a gun with better real hits may replace the choice.
        if (replaces(ANTI_SURFER, gun, aims)) {
            gun = ANTI_SURFER;
        }
        // Random is compared against the choice that is current by now, which may already be the
        // anti-surfer gun.
        return replaces(RANDOM, gun, aims) ? RANDOM : gun;
    }

    private boolean replaces(int gun, int chosen, double[] aims) {
        double[] own = bullets[gun];
        // The chosen gun's bullet rate counts as 0 before any bullets, so a candidate with at
        // least 30 bullets and any hits beats it.
        return !Double.isNaN(aims[gun]) && own[1] >= MIN_BULLETS && hardToHit()
                && own[0] / own[1] > bullets[chosen][0] / Math.max(bullets[chosen][1], 1e-9);
    }

    /** Whether the lower Wilson bound of the guess-factor bullet hit rate is below HARD_TO_HIT; true before any bullet. */
    public boolean hardToHit() {
        // Wilson lower bound with z = 1. For example, 10 hits in 40 gives p 0.25 and a bound of
        // about 0.188, which is below 0.2, so the target is hard to hit.
        double n = bullets[GUESS_FACTOR][1];
        if (n == 0) {
            return true;
        }
        double p = bullets[GUESS_FACTOR][0] / n;
        double z2 = HARD_TO_HIT_Z * HARD_TO_HIT_Z;
        double bound = (p + z2 / (2 * n)
                - HARD_TO_HIT_Z * Math.sqrt(p * (1 - p) / n + z2 / (4 * n * n))) / (1 + z2 / n);
        return bound < HARD_TO_HIT;
    }

    /**
     * Scores every gun on one resolved pass and adds a hitting pass to the data; real passes also
     * count as bullets and train the anti-surfer views. Returns the hit bits in {@link #aim(Shot)}
     * order.
     */
    public int learn(Shot shot, Aim aim, Pass pass) {
        double weight = pass.real() ? 1.0 : parameters.virtualWeight();
        double[] aims = aim.aims();
        int hit = 0;
        for (int g = 0; g < GUNS; g++) {
            if (!Double.isNaN(aims[g])) {
                // The offset is normalized before the interval test so that aims across the angle
                // wrap still compare correctly.
                double offset = Angles.normalizeRelative(aims[g] - pass.reference());
                if (pass.hits() && offset >= pass.minOffset() && offset <= pass.maxOffset()) {
                    hit |= 1 << g;
                }
            }
        }
        double[] credit = new double[GUNS];
        for (int g = 0; g < GUNS; g++) {
            // The random gun gets fractional credit for the share of its interval that hits; the
            // other guns get 1 or 0.
            credit[g] = g == RANDOM ? randomCredit(shot, pass)
                    : (hit & 1 << g) != 0 ? 1 : 0;
        }
        // The guess-factor and circular guns are scored only together, so choose() compares their
        // rates over the same passes.
        boolean mainScored = !Double.isNaN(aims[GUESS_FACTOR]) && !Double.isNaN(aims[CIRCULAR]);
        for (int g = 0; g < GUNS; g++) {
            if (g == ANTI_SURFER || g == RANDOM || g == MIRROR
                    ? !Double.isNaN(aims[g]) : mainScored) {
                scores[g][1] += weight;
                scores[g][0] += weight * credit[g];
            }
        }
        // Bullets are counted only on real passes where both the guess-factor and anti-surfer guns
        // aimed, so replaces() compares rates over shared passes.
        if (pass.real() && !Double.isNaN(aims[GUESS_FACTOR])
                && !Double.isNaN(aims[ANTI_SURFER])) {
            for (int g = 0; g < GUNS; g++) {
                if (!Double.isNaN(aims[g])) {
                    bullets[g][1]++;
                    bullets[g][0] += credit[g];
                }
            }
        }

        if (pass.hits()) {
            // Turns angle offsets into guess factors. A negative direction swaps the ends:
            // direction -1, offsets 0.1 to 0.3 and escape 0.5 give the interval [-0.6, -0.2].
            double a = shot.direction() * pass.minOffset() / pass.escape();
            double b = shot.direction() * pass.maxOffset() / pass.escape();
            data.add(shot.features(), Math.min(a, b), Math.max(a, b), weight);
            if (pass.real()) {
                for (GunData view : antiSurfer) {
                    // The anti-surfer views learn only from real hitting passes, each at weight 1.
                    view.add(shot.features(), Math.min(a, b), Math.max(a, b), 1);
                }
            }
        }
        return hit;
    }

    /** Share of the random interval that lies in the hit interval of the pass. */
    private static double randomCredit(Shot shot, Pass pass) {
        if (!pass.hits()) {
            return 0;
        }
        double a = Angles.normalizeRelative(shot.reference()
                + shot.direction() * shot.randomLow() * shot.escape() - pass.reference());
        double b = Angles.normalizeRelative(shot.reference()
                + shot.direction() * shot.randomHigh() * shot.escape() - pass.reference());
        double low = Math.min(a, b);
        double high = Math.max(a, b);
        // A zero-width random interval gets full credit if its single point lies in the hit
        // interval.
        if (high <= low) {
            return pass.minOffset() <= low && low <= pass.maxOffset() ? 1 : 0;
        }
        // For example, the random interval [-0.2, 0.4] against the hit interval [0.1, 0.5]
        // overlaps by 0.3 of a width of 0.6, giving credit 0.5.
        double overlap = Math.max(0, Math.min(high, pass.maxOffset())
                - Math.max(low, pass.minOffset()));
        return overlap / (high - low);
    }
}

package cz.evrovo.ogi.move;

import java.util.Arrays;

/**
 * Guess-factor danger profile for enemy waves. A kernel-density data model over stored bullets can be
 * blended with simple models centred on given guess factors and with a flattener over visited guess
 * factors, each weighted by its decaying log-likelihood score.
 */
public final class DangerModel {
    /**
     * An odd bin count gives bin MIDDLE (23) to guess factor 0 and 23 bins to each side, so bin()
     * returns 0..46.
     */
    public static final int BINS = 47;
    private static final int MIDDLE = BINS / 2;
    /**
     * Lower bound on a hit share before the log, so a zero-probability bin scores about -13.8
     * instead of negative infinity.
     */
    private static final double FLOOR = 1e-6;

    /**
     * profile is the blend used for danger. data, simple and visits keep what each estimator
     * predicted so learn can score them later. visits is null when flatPrior is 0.
     */
    public record Prediction(double[] profile, double[] data, double[] simple, double[] visits) {}

    /** Estimator index of the data model. */
    private static final int DATA = 0;
    /** Estimator index of the flattener. */
    private static final int FLATTENER = 14;
    /** One record per estimator: data, the simple models at 1..13, the flattener at {@link #FLATTENER}. */
    private static final int ESTIMATORS = 15;

    private final DangerParameters parameters;
    private final double[] all = new double[BINS];
    private double allTotal;
    private final Store bullets;
    private final Store visits;
    /** Decaying log-likelihood score per estimator. */
    private final double[] records = new double[ESTIMATORS];

    public DangerModel(DangerParameters parameters) {
        this.parameters = parameters;
        this.bullets = new Store(parameters, 0);
        this.visits = new Store(parameters, parameters.flatWindow());
        // Seeds the all-time histogram with a kernel at guess factor zero, so the first profile is
        // centred rather than flat.
        if (parameters.priorWeight() > 0)
            allTotal += addKernel(all, MIDDLE, parameters.priorWeight(), parameters.bandwidth());
    }

    public int size() {
        return bullets.size;
    }

    /** Retained by the caller from {@link #predict} and handed back to {@link #learn} for the same wave. */
    public Prediction predict(double[] query, double[] simpleGuessFactors) {
        double[] dataProfile = profile(query);
        // Null when the flattener is off; learn checks for this before scoring it.
        double[] visited = parameters.flatPrior() > 0 ? visits.profile(query, parameters.bandwidth()) : null;
        // With no other estimator, the data profile is used unchanged and no weights are computed.
        if (!ensemble())
            return new Prediction(dataProfile, dataProfile, simpleGuessFactors, visited);
        // blend the data model, the flattener and the simple models' kernels by estimator weight
        double[] weights = estimatorWeights();
        double[] profile = new double[BINS];
        for (int i = 0; i < BINS; i++)
            profile[i] = weights[DATA] * dataProfile[i]
                    + (visited == null ? 0 : weights[FLATTENER] * visited[i]);
        // Here simpleGuessFactors needs at least 13 entries, one for each simple estimator 1..13.
        if (parameters.simplePrior() > 0)
            for (int j = 0; j < ESTIMATORS - 2; j++) {
                int mode = bin(simpleGuessFactors[j]);
                // Dividing by the kernel sum makes each simple model sum to 1. The weights also
                // sum to 1, so the blend stays normalised. The sum depends on mode because the
                // kernel is cut off at the edge bins.
                double modeTotal = kernelTotal(mode, parameters.simpleBandwidth());
                for (int i = 0; i < BINS; i++)
                    profile[i] += weights[1 + j] * kernel(i, mode, parameters.simpleBandwidth()) / modeTotal;
            }
        return new Prediction(profile, dataProfile, simpleGuessFactors, visited);
    }

    /** Scores each estimator on the observed guess factor, then stores the bullet. */
    public void learn(double[] query, Prediction wave, double guessFactor) {
        if (ensemble()) {
            int mode = bin(guessFactor);
            // Each estimator is scored by the probability its stored prediction gave the observed
            // bin, not by a fresh prediction.
            score(DATA, wave.data()[mode]);
            if (parameters.simplePrior() > 0)
                for (int j = 0; j < ESTIMATORS - 2; j++) {
                    int simpleMode = bin(wave.simple()[j]);
                    // Scored with the same normalised kernel that predict added to the blend.
                    score(1 + j, kernel(mode, simpleMode, parameters.simpleBandwidth())
                            / kernelTotal(simpleMode, parameters.simpleBandwidth()));
                }
            if (wave.visits() != null)
                score(FLATTENER, wave.visits()[mode]);
        }
        // Stores the bullet whether or not the ensemble is active.
        learn(query, guessFactor);
    }

    /** Records a visited guess factor for the flattener. */
    public void visit(double[] query, double guessFactor) {
        if (parameters.flatPrior() > 0)
            visits.add(query, bin(guessFactor));
    }

    /** Whether any estimator besides the data model is active. */
    private boolean ensemble() {
        return parameters.simplePrior() > 0 || parameters.flatPrior() > 0;
    }

    private void score(int estimator, double hitShare) {
        // Exponentially forgetting sum of log-likelihoods. With decay 0.92, a wave's score weighs
        // 0.92^10 ≈ 0.43 after ten more waves. With decay 0, only the last wave counts.
        records[estimator] = parameters.decay() * records[estimator] + Math.log(Math.max(hitShare, FLOOR));
    }

    /** Softmax over the records scaled by the priors, then mixed with the priors by {@code share}. */
    double[] estimatorWeights() {
        // Priors: the data model always gets 1, each simple model simplePrior, the flattener
        // flatPrior. So priorTotal is at least 1.
        double[] priors = new double[ESTIMATORS];
        priors[DATA] = 1;
        for (int j = 0; j < ESTIMATORS - 2; j++)
            priors[1 + j] = parameters.simplePrior();
        priors[FLATTENER] = parameters.flatPrior();
        double priorTotal = 0;
        for (double s : priors)
            priorTotal += s;
        // only estimators with a positive prior set the maximum
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < ESTIMATORS; i++) {
            if (priors[i] <= 0)
                continue;
            best = Math.max(best, records[i]);
        }
        double[] weights = new double[ESTIMATORS];
        double total = 0;
        for (int i = 0; i < ESTIMATORS; i++) {
            priors[i] /= priorTotal;
            // Subtracting the best record keeps every exponent at or below 0. So exp cannot
            // overflow, and the best active estimator keeps its full prior, which keeps total
            // above 0. With temper 0 the weights equal the normalised priors. Example with DEFAULT
            // priors 1 + 13 × 0.28 + 0.3 = 4.94: the data model gets 1/4.94 ≈ 0.20.
            weights[i] = priors[i] <= 0 ? 0 : priors[i] * Math.exp(parameters.temper() * (records[i] - best));
            total += weights[i];
        }
        for (int i = 0; i < ESTIMATORS; i++)
            weights[i] = (1 - parameters.share()) * weights[i] / total + parameters.share() * priors[i];
        return weights;
    }

    void learn(double[] query, double guessFactor) {
        int mode = bin(guessFactor);
        // allTotal keeps the unnormalised sum so profile can normalise without another pass.
        allTotal += addKernel(all, mode, 1, parameters.bandwidth());
        bullets.add(query, mode);
    }

    /** Blend of the all-time profile and a nearest-neighbour profile. Exposed for inspection. */
    public double[] profile(double[] query) {
        double[] base = new double[BINS];
        for (int i = 0; i < BINS; i++)
            base[i] = allTotal > 0 ? all[i] / allTotal : 1.0 / BINS;
        // The nearest-neighbour share grows with the number of stored bullets towards knnShare;
        // at 0 bullets it is ignored.
        double residualInfluence = bullets.size == 0 ? 0
                : parameters.knnShare() * bullets.size / (bullets.size + parameters.knnRamp());
        // knnShare 0 also ends here, so the store is never searched.
        if (residualInfluence == 0)
            return base;
        double[] nearest = bullets.profile(query, parameters.bandwidth());
        for (int i = 0; i < BINS; i++)
            base[i] = (1 - residualInfluence) * base[i] + residualInfluence * nearest[i];
        return base;
    }

    /**
     * Sums whole bins between the two guess factors, given in either order. Both end bins are
     * included even when only partly covered.
     */
    public static double mass(double[] profile, double first, double second) {
        int from = bin(Math.min(first, second));
        int to = bin(Math.max(first, second));
        double m = 0;
        for (int i = from; i <= to; i++)
            m += profile[i];
        return m;
    }

    /** Probability assigned to a continuous guess-factor interval by its overlap with each bin. */
    public static double share(double[] profile, double first, double second) {
        double m = 0;
        for (int i = bin(first); i <= bin(second); i++) {
            // Bin i covers guess factors (i - 23 ± 0.5) / 23. The overlap times MIDDLE is the
            // covered fraction of a bin 1/23 wide. Expects first <= second; reversed bounds give
            // 0.
            double low = Math.max(first, (i - MIDDLE - 0.5) / MIDDLE);
            double high = Math.min(second, (i - MIDDLE + 0.5) / MIDDLE);
            if (high <= low)
                continue;
            m += profile[i] * (high - low) * MIDDLE;
        }
        return m;
    }

    public static int bin(double guessFactor) {
        double bounded = Math.max(-1, Math.min(1, guessFactor));
        // Clamped to [-1, 1], so out-of-range guess factors land in the edge bins. Example: 0.5
        // gives round(11.5) + 23 = 35.
        return (int) Math.round(bounded * MIDDLE) + MIDDLE;
    }

    /** @return the total weight added before normalization */
    private static double addKernel(double[] target, int mode, double strength, double bandwidth) {
        double added = 0;
        for (int i = 0; i < BINS; i++) {
            double weightedDensity = strength * kernel(i, mode, bandwidth);
            target[i] += weightedDensity;
            added += weightedDensity;
        }
        return added;
    }

    /** Cauchy-shaped kernel, not a probability density; dividing by its sum produces the profile. */
    private static double kernel(int bin, int mode, double bandwidth) {
        double z = (bin - mode) / bandwidth;
        // Equals 1 at the mode and 1/2 at bandwidth bins away. With bandwidth 0.686, one bin away
        // gives about 0.32.
        return 1 / (z * z + 1);
    }

    private static double kernelTotal(int mode, double bandwidth) {
        double total = 0;
        for (int i = 0; i < BINS; i++)
            total += kernel(i, mode, bandwidth);
        return total;
    }

    /** Flat feature store grown by doubling, or a ring buffer when windowed, searched by brute force. */
    private static final class Store {
        /**
         * Fixed feature count. DangerParameters requires 10 weights, and add copies the first 10
         * entries of each query.
         */
        private final int dims = 10;
        private final double[] weights;
        private final double neighbourScale;
        private final int maxNeighbours;
        private final int window;
        private double[] features = new double[256 * dims];
        private int[] bins = new int[256];
        private int size;
        private int next;
        private final int[] nearest;
        private final double[] nearestDistance;

        Store(DangerParameters parameters, int window) {
            this.weights = parameters.weights();
            this.neighbourScale = parameters.neighbourScale();
            this.maxNeighbours = parameters.maxNeighbours();
            this.window = window;
            this.nearest = new int[maxNeighbours];
            this.nearestDistance = new double[maxNeighbours];
        }

        /** Before the window is full this is an insertion; afterwards it overwrites the oldest entry. */
        void add(double[] query, int mode) {
            final int index;
            // next starts at 0 and insertions fill slots in order, so the first overwrite hits
            // slot 0, the oldest entry.
            if (window > 0 && size == window) {
                index = next;
                next = (next + 1) % window;
            } else {
                if (size == bins.length) {
                    // A window larger than the current capacity still grows here until size
                    // reaches the window.
                    features = Arrays.copyOf(features, 2 * size * dims);
                    bins = Arrays.copyOf(bins, 2 * size);
                }
                index = size++;
            }
            System.arraycopy(query, 0, features, index * dims, dims);
            bins[index] = mode;
        }

        /** Kernel profile of the nearest stored entries, weighted by their distance. */
        double[] profile(double[] query, double bandwidth) {
            double[] profile = new double[BINS];
            if (size == 0) {
                Arrays.fill(profile, 1.0 / BINS);
                return profile;
            }
            // The neighbour count grows with the square root of the store. With neighbourScale
            // 1.4, 100 entries give 14. At 200 entries, 19.8 rounds to 20 and is capped at
            // maxNeighbours 18.
            int requested = (int) Math.max(1, Math.min(maxNeighbours,
                    Math.round(neighbourScale * Math.sqrt(size))));
            int count = findNearest(query, requested);
            // The farthest kept neighbour sets the scale. The tiny addend avoids 0/0 when all kept
            // distances are 0.
            double scale = nearestDistance[count - 1] + 1e-12;
            double total = 0;
            for (int rank = 0; rank < count; rank++) {
                // Locality runs from 1 for an exact match to e^-1 ≈ 0.37 for the farthest kept
                // neighbour, so total is always positive.
                double locality = Math.exp(-nearestDistance[rank] / scale);
                total += addKernel(profile, bins[nearest[rank]], locality, bandwidth);
            }
            for (int i = 0; i < BINS; i++)
                profile[i] /= total;
            return profile;
        }

        private int findNearest(double[] query, int requested) {
            int count = 0;
            for (int bullet = 0; bullet < size; bullet++) {
                double d = distance(query, bullet);
                // nearest stays sorted ascending. Once it is full, only a strictly closer entry
                // replaces the last, so ties keep the earlier entry.
                if (count < requested)
                    insert(count++, bullet, d);
                else if (d < nearestDistance[count - 1])
                    insert(count - 1, bullet, d);
            }
            return count;
        }

        private void insert(int size, int bullet, double distance) {
            int i = size;
            // Insertion step. When called at count - 1, the shift overwrites the current farthest
            // entry.
            while (i > 0 && nearestDistance[i - 1] > distance) {
                nearest[i] = nearest[i - 1];
                nearestDistance[i] = nearestDistance[i - 1];
                i--;
            }
            nearest[i] = bullet;
            nearestDistance[i] = distance;
        }

        private double distance(double[] query, int bullet) {
            double sum = 0;
            int offset = bullet * dims;
            for (int i = 0; i < dims; i++) {
                // Squared weighted distance, only compared and scaled. A zero weight drops that
                // feature.
                double d = (query[i] - features[offset + i]) * weights[i];
                sum += d * d;
            }
            return sum;
        }
    }
}
